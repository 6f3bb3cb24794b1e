/*
 * Checks the conditions around a show through the same harness. Kids mode blocks it, boot fills in
 * pages for a cover shown early, and a single non-clock page can be current. A negative or dropped
 * sleep never fires, an overlay recolours the ring, and the analytics gate reopens after a day.
 * The page and analytics helpers come from CoreJobsTest.
 */
package com.teltario.flipcover2;

import static com.teltario.flipcover2.CoreJobsTest.currentApp;
import static com.teltario.flipcover2.CoreJobsTest.pages;
import static com.teltario.flipcover2.CoreJobsTest.settingHits;
import static com.teltario.flipcover2.CoverHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The rules the cover's jobs rest on: the gates of a show, the sleep setting, the day of the analytics. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void nothingShowsInKidsMode() throws Exception {
        // One row with the value true in the kids launcher's settings table is enough to keep the
        // window from being created.
        ProviderPages.table("com.teltario.kidslauncher.settings", "value").rows.add(new Object[] {"true"});
        CoverHarness h = new CoverHarness().ready().show();
        assertNull(h.window());
    }

    @Test
    public void aCoverShownBeforeBootGetsItsPagesAtBoot() throws Exception {
        CoverHarness h = new CoverHarness().bind();
        // The show comes between onSystemReady and onBootCompleted; the four pages, in this order,
        // are checked after boot.
        h.service.onSystemReady(null, h.system);
        h.show();
        h.service.onBootCompleted(null, h.system);
        idle(0);
        assertEquals(Arrays.asList("QuickSetting", "Music", "Calendar", "Clock"), pages(h.window()));
    }

    @Test
    public void aSinglePageThatIsNotTheClockShows() throws Exception {
        // Creates the util before the zeros are written. The next harness clears it, so the
        // instance the show reads is built after them.
        SettingCommonUtil.getInstance(new CoverHarness().app);
        for (String app : new String[] {"quicksettings", "calendar", "clock"}) {
            CoverHarness.setting("asus_transcover2_" + app + "_status", 0);
        }
        CoverHarness h = new CoverHarness().ready().show();
        // With quick settings, calendar and clock off, Music is expected as the current page.
        assertEquals("Music", currentApp(h.window()));
    }

    @Test
    public void aNegativeSleepSettingNeverTimesOut() throws Exception {
        CoverHarness.setting("asus_transcover_screen_sleep", -1);
        CoverHarness h = new CoverHarness().ready().show();
        // A sleep setting of -1 keeps the sleep call from being made over a full minute.
        idle(60000);
        assertFalse(h.calls.contains("sleep"));
    }

    @Test
    public void theScreenTurningOffDropsThePendingSleep() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        // Turning the screen off cancels the sleep that was pending since the show.
        h.service.onScreenTurnedOff(2, null);
        idle(60000);
        assertFalse(h.calls.contains("sleep"));
    }

    static int ringColor(View window) {
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(b));
        float[] top = CoverHarness.ring(window, 90);
        // Samples the pixel at the ring point for 90 degrees from a full draw of the window.
        return b.getPixel((int) top[0], (int) top[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOverlayColoursTheRingUntilItGoes() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        View window = h.window();
        assertEquals(h.app.getColor(com.teltario.flipcover.R.color.clock_deep), ringColor(window));
        // The alarm broadcast paints the ring in the deny colour until ALARM_DONE brings Clock's
        // colour back.
        h.app.sendBroadcast(new Intent("com.teltario.voiceagent.START_ALARM"));
        idle(0);
        assertEquals(h.app.getColor(com.teltario.flipcover.R.color.cover_phone_btn_deny), ringColor(window));
        h.app.sendBroadcast(new Intent("com.teltario.deskclock.ALARM_DONE"));
        idle(0);
        assertEquals(h.app.getColor(com.teltario.flipcover.R.color.clock_deep), ringColor(window));
    }

    @Test
    public void theAnalyticsGoOutAgainOnTheNextDay() throws Exception {
        CoverHarness h = new CoverHarness();
        // A last-sent mark 24 hours old lets a show send all six setting hits again.
        Preferences.putLong(h.app, "KEY_GA_COVER_SETTING_LAST_SENT", System.currentTimeMillis() - 24 * 3600 * 1000L);
        h.ready().show();
        assertEquals(6, settingHits());
    }
}
