/*
 * Drives the settings activity's options menu and the feedback broadcast under Robolectric, and
 * checks each through the activity it starts next. Both tests share assertFeedbackOpened, which
 * pops the next started activity. Each test must therefore call it right after the action that
 * opens feedback, before anything else is started.
 */
package com.teltario.flipcover.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.teltario.flipcover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The options menu of the settings screens, and the feedback broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Expects a chooser that wraps a SENDTO mail intent with the fixed subject; the mail intent is
     * read from the chooser's EXTRA_INTENT extra.
     */
    private void assertFeedbackOpened() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Flip Cover feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void menuOpensFeedbackAndAboutAndUpGoesBack() {
        Activity a = SettingsScreenTest.launch(app).get();
        shadowOf(a).clickMenuItem(R.id.menu_feedback);
        assertFeedbackOpened();
        assertTrue(ShadowLog.getLogsForTag("GAv3").stream().anyMatch(l -> l.msg.contains("FeedbackHelp")));

        shadowOf(a).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is built from the very intent the menu started, so any extras it
        // carries reach the activity.
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.about_version);
        assertEquals("Version 1.0", version.getText().toString());

        // Up is expected to finish the activity rather than start another one.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void feedbackBroadcastOpensFeedback() {
        // setPackage makes the broadcast explicit to this app, and idling the main looper then
        // delivers it before the check.
        app.sendBroadcast(new Intent("com.teltario.flipcover.action.FEEDBACK").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertFeedbackOpened();
    }
}
