/*
 * Each test builds a CoverHarness, readies and shows the cover through the bound service, then
 * checks the window it puts up. The checks cover the page order and first page, the ring drag, the
 * sleep timer, analytics logging, the airplane command and a provider query. The harness records
 * the app's calls back to the system in calls as short strings such as sleep or cmd 5, and idle
 * advances time by the given milliseconds. CoreRulesTest reuses currentApp, pages and settingHits.
 */
package com.teltario.flipcover2;

import static com.teltario.flipcover2.CoverHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.flipcover.mediator.InterfaceMediator;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.CoverHostView;
import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover.view.pager.Pager;
import com.teltario.flipcover.view.pager.PagerAd;
import com.teltario.flipcover.view.quicksetting.QuickSetAirMode;
import com.teltario.flipcover.view.settings.AppItem;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cover's jobs, each driven through the bound CoverService as the phone's system drives it. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    static String currentApp(View window) {
        Pager pager = window.findViewById(com.teltario.flipcover.R.id.pager_vertical);
        // The current page's tag is read from the adapter item at the pager's current index.
        return ((PagerAd) pager.getAdapter()).getItem(pager.getCurrentItem()).tag;
    }

    static List<String> pages(View window) {
        PagerAd ad = (PagerAd) ((Pager) window.findViewById(com.teltario.flipcover.R.id.pager_vertical)).getAdapter();
        List<String> tags = new ArrayList<>();
        // Iterates up to getRawCount, not getCount, so the adapter's pages are listed by raw
        // index.
        for (int i = 0; i < ad.getRawCount(); i++) tags.add(ad.getItem(i).tag);
        return tags;
    }

    @Test
    public void showAfterSystemReadyShowsTheCoverWithClockFirst() throws Exception {
        CoverHarness h = new CoverHarness().bind();
        h.service.showFlipCover(null);
        idle(0);
        assertNull("a show before onSystemReady is dropped", h.window());

        // Music is stored as the last page, yet Clock is expected first; the drag test turns the
        // auto-show-clock setting off before relying on a remembered page.
        Preferences.putString(h.app, "KEY_CURRENT_TAG", "Music");
        h.ready().show();
        View window = h.window();
        assertTrue(window.isShown());
        assertTrue(window.findViewById(com.teltario.flipcover.R.id.cover_base) instanceof CoverHostView);
        assertNotNull(window.findViewById(R.id.cover));
        List<String> order = new ArrayList<>();
        // Filters the stored show order down to the tags the window has, so the assertion checks
        // order only and not which apps got pages.
        for (AppItem a : SettingCommonUtil.getInstance(h.app).getAppItemListForShow()) {
            String tag = InterfaceMediator.get(a.getAppId());
            if (pages(window).contains(tag)) order.add(tag);
        }
        assertEquals(order, pages(window));
        assertEquals("Clock", currentApp(window));
        // A show also starts CoverMain with COVER_SHOW set to true.
        Intent main = shadowOf(h.app).getNextStartedActivity();
        assertEquals(CoverMain.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("COVER_SHOW", false));
    }

    @Test
    public void hideHidesTheWindowRemovesTheCoverAndSendsCoverMainBack() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        shadowOf(h.app).clearNextStartedActivities();
        h.service.hideFlipCover(null);
        idle(0);
        View window = h.window();
        // Hiding makes the window GONE at once while its content stays attached; cover_base is
        // removed only after another 500 ms.
        assertEquals(View.GONE, window.getVisibility());
        assertNotNull(window.findViewById(com.teltario.flipcover.R.id.cover_base));
        idle(500);
        assertNull(window.findViewById(com.teltario.flipcover.R.id.cover_base));

        Intent back = shadowOf(h.app).getNextStartedActivity();
        assertFalse(back.getBooleanExtra("COVER_SHOW", true));
        CoverMain main = Robolectric.buildActivity(CoverMain.class, back).setup().get();
        // Either outcome puts CoverMain out of sight, so the test accepts whichever the activity
        // does.
        assertTrue(main.isFinishing() || shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void dragOnTheRingShowsIconsMovesThePagerAndIsRememberedForTheNextShow() throws Exception {
        CoverHarness.setting("asus_transcover_auto_show_clock", 0);
        CoverHarness h = new CoverHarness().ready().show();
        View window = h.window();
        List<String> pages = pages(window);
        int from = pages.indexOf(currentApp(window));
        View icons = window.findViewById(R.id.cover_incos);
        assertEquals(View.GONE, icons.getVisibility());

        float[] down = CoverHarness.ring(window, 90);
        h.touch(MotionEvent.ACTION_DOWN, down[0], down[1]);
        // The first move comes after 200 ms of holding still, and only then are the ring icons
        // expected to show.
        idle(200);
        h.touch(MotionEvent.ACTION_MOVE, down[0], down[1]);
        assertEquals(View.VISIBLE, icons.getVisibility());
        // Moving 1.2 segments of 360/n degrees lands inside the next segment. With four pages that
        // is 90 + 108 = 198 degrees, and the next page is from + 1 modulo the page count, so the
        // last page wraps to the first.
        float[] to = CoverHarness.ring(window, 90 + 360.0 / pages.size() * 1.2);
        h.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        h.touch(MotionEvent.ACTION_UP, to[0], to[1]);
        idle(400);
        String chosen = pages.get((from + 1) % pages.size());
        assertEquals(chosen, currentApp(window));
        assertEquals(View.GONE, icons.getVisibility());

        h.service.hideFlipCover(null);
        // After the hide and 600 ms, a fresh show is expected to open on the page the drag chose.
        idle(600);
        h.show();
        assertEquals(chosen, currentApp(h.window()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHeldTouchOnTheRingTintsTheTouchedIconsSegment() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        View window = h.window();
        View icons = window.findViewById(R.id.cover_incos);
        float[] down = CoverHarness.ring(window, 90);
        h.touch(MotionEvent.ACTION_DOWN, down[0], down[1]);
        idle(200);
        h.touch(MotionEvent.ACTION_MOVE, down[0], down[1]);
        assertEquals(View.VISIBLE, icons.getVisibility());

        // Draws only the icon view into a window-sized bitmap under native graphics, so real
        // pixels can be sampled.
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        icons.draw(new Canvas(b));
        // cx, cy and mOutRadius are read from the view's private fields so the sample point
        // follows its layout: 3 px inside the outer radius, straight above the centre.
        int cx = ReflectionHelpers.getField(icons, "cx"), cy = ReflectionHelpers.getField(icons, "cy");
        int outer = ReflectionHelpers.getField(icons, "mOutRadius");
        assertEquals("the held segment, Clock's, in its colour",
                h.app.getColor(com.teltario.flipcover.R.color.clock_deep), b.getPixel(cx, cy - outer + 3));
        h.touch(MotionEvent.ACTION_UP, down[0], down[1]);
    }

    @Test
    public void screenOnAndTouchesDriveTheSleepTimeout() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        // The first sleep falls between 2.9 and 3.1 s after the show.
        idle(2900);
        assertFalse(h.calls.contains("sleep"));
        idle(200);
        assertEquals(Arrays.asList("sleep"), h.calls);

        h.calls.clear();
        h.service.onScreenTurnedOn(null);
        idle(1000);
        // After the screen turns on, a touch sends cmd 5. No sleep is expected while the finger
        // stays down, even 10 s later.
        h.touch(MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals("a touch tells the system the cover is used", Arrays.asList("cmd 5"), h.calls);
        idle(10000);
        assertFalse("a finger on the cover keeps it awake", h.calls.contains("sleep"));
        h.touch(MotionEvent.ACTION_UP, 5, 5);
        // The release restarts the 5 s sleep setting: nothing at 4.9 s, and sleep by 5.1 s.
        idle(4900);
        assertFalse(h.calls.contains("sleep"));
        idle(200);
        assertTrue("the settings' 5 s after the last touch", h.calls.contains("sleep"));
    }

    static long settingHits() {
        // Counts GAv3 log lines whose message contains &ec=CoverSetting.
        return ShadowLog.getLogsForTag("GAv3").stream().filter(l -> l.msg.contains("&ec=CoverSetting")).count();
    }

    @Test
    public void aShowSendsTheSettingsAnalyticsOnceADayAcrossRestarts() throws Exception {
        new CoverHarness().ready().show();
        // The second harness restarts the service, but the day's sent mark survives it, so the
        // count stays at six.
        assertEquals(6, settingHits());
        new CoverHarness().ready().show();
        assertEquals("a restarted service sends nothing more that day", 6, settingHits());
    }

    @Test
    public void theAppsAirplaneBroadcastReachesTheSystemAsCommand() throws Exception {
        CoverHarness h = new CoverHarness().ready();
        // Airplane on, then off, reach the system as cmd 1 and then cmd 0.
        h.app.sendBroadcast(new Intent(QuickSetAirMode.ACTION_AIRMODE).putExtra("state", true));
        idle(0);
        h.app.sendBroadcast(new Intent(QuickSetAirMode.ACTION_AIRMODE).putExtra("state", false));
        idle(0);
        assertEquals(Arrays.asList("cmd 1", "cmd 0"), h.calls);
    }

    @Test
    public void installingWhatsNextWithNothingToShowClosesItsQuery() throws Exception {
        CoverHarness h = new CoverHarness().ready().show();
        // given is expected to hold the one cursor the app queried from the whatsnext authority,
        // already closed because the table had nothing to show.
        ProviderPages.Table whatsNext = ProviderPages.table("com.teltario.sitd.whatsnext.contentprovider", "EXTRA_INFO");
        h.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.teltario.sitd.whatsnext")));
        idle(0);
        assertEquals(1, whatsNext.given.size());
        assertTrue(whatsNext.given.get(0).isClosed());
    }
}
