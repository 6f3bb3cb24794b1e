/*
 * Runs the tutorial activity under Robolectric and checks its pager, the Skip/Done label, the page
 * indicators, and the result code Back sets for each way of opening it. The tests are linked by
 * shouldShowTutorial and the KEY_SHOW_TUTORIAL preference: finishing with Done turns the first
 * off, and setting the second changes what Back returns.
 */
package com.teltario.flipcover.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tutorial: its pages, Skip/Done, and the result codes Back gives. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TutorialActivity start(String action) {
        return Robolectric.buildActivity(TutorialActivity.class,
                new Intent(action, null, app, TutorialActivity.class)).setup().get();
    }

    private static int background(TutorialActivity a, int id) {
        // Compares the resource each indicator's background was created from, which tells the line
        // from the dot.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void pagesStepToDoneWhichMarksTheTutorialSeen() {
        assertTrue(TutorialActivity.shouldShowTutorial(app));
        TutorialActivity a = start(null);
        ViewPager pager = a.findViewById(R.id.pager);
        TextView skip = a.findViewById(R.id.text_skip);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.require_asus_view_flip_cover),
                ((TextView) a.findViewById(R.id.tutorial_title)).getText().toString());
        assertEquals("Skip", skip.getText().toString());
        // On the first page its indicator is the line and the others are dots; moving to index 2
        // swaps them and turns Skip into Done.
        assertEquals(R.drawable.asus_tutorial_btn_line, background(a, R.id.indicator_page1));
        assertEquals(R.drawable.asus_tutorial_btn_dot, background(a, R.id.indicator_page3));

        pager.setCurrentItem(2);
        assertEquals("Done", skip.getText().toString());
        assertEquals(R.drawable.asus_tutorial_btn_dot, background(a, R.id.indicator_page1));
        assertEquals(R.drawable.asus_tutorial_btn_line, background(a, R.id.indicator_page3));

        // On the last page the same view acts as Done: it finishes the activity and marks the
        // tutorial seen.
        skip.performClick();
        assertTrue(a.isFinishing());
        assertFalse(TutorialActivity.shouldShowTutorial(app));
    }

    private int backResult(String action) {
        TutorialActivity a = start(action);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    @Test
    public void backGivesTheResultCodeOfHowTheTutorialWasOpened() {
        // Without an action, Back gives 321 while the tutorial is unseen and 323 once
        // KEY_SHOW_TUTORIAL is 1; ACTION_VIEW gives 322 in both cases.
        assertEquals(321, backResult(null));
        assertEquals(322, backResult(Intent.ACTION_VIEW));
        Preferences.putInt(app, "KEY_SHOW_TUTORIAL", 1);
        assertEquals(323, backResult(null));
        assertEquals(322, backResult(Intent.ACTION_VIEW));
    }
}
