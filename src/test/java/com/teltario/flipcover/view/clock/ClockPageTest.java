/*
 * Drives the cover's clock page through CoverPages. It seeds the stored clock theme before
 * starting, reads the single visible face, and pushes battery and time changes. The tests check
 * which face is shown, what the date and battery views display, and how the quick-settings theme
 * carousel writes a new theme back and returns the pager to the clock.
 */
package com.teltario.flipcover.view.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flipcover.view.CoverPages;
import com.teltario.flipcover.view.pager.PagerVertical;
import com.teltario.flipcover.view.quicksetting.QuickSClockThemeView;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.CoverHarness;
import com.teltario.flipcover2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The clock page of the cover: its face, the battery on plugging in, and the theme carousel. */
@RunWith(RobolectricTestRunner.class)
public class ClockPageTest {

    /**
     * The theme must be stored before start(), because the clock page is only looked up once the
     * cover is running.
     */
    private CoverPages startWithTheme(int theme) throws Exception {
        CoverPages c = new CoverPages();
        SettingCommonUtil.getInstance(c.app).setClockTheme(theme);
        return c.start();
    }

    /** The one face shown, after checking that all the others are gone. */
    private static ClockTheme shownFace(ClockBatteryWapper clock) {
        // Exactly one child of clock_faces is expected to be visible; the assertion inside the
        // loop fails as soon as a second visible one is found, and null comes back when none is
        // visible.
        ViewGroup faces = clock.findViewById(R.id.clock_faces);
        ClockTheme shown = null;
        for (int i = 0; i < faces.getChildCount(); i++) {
            if (faces.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(null, shown);
                shown = (ClockTheme) faces.getChildAt(i);
            }
        }
        return shown;
    }

    @Test
    public void clockShowsStoredThemeWithTimeAndDateAndTicks() throws Exception {
        CoverPages c = startWithTheme(2);
        ClockBatteryWapper clock = c.page("Clock", ClockBatteryWapper.class);
        ClockTheme face = shownFace(clock);
        assertEquals("2", face.getTag());
        Calendar now = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour field; the two readings are compared in minutes with a
        // tolerance of 1, so a minute boundary between them still passes.
        assertEquals(now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE), (int) face.mHour * 60 + (int) face.mMinutes, 1);
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)),
                ((TextView) clock.findViewById(R.id.clock_day)).getText().toString());

        // -1 is a sentinel that no real seconds value takes; seeing it replaced after a second of
        // idle time shows the face is ticking.
        face.mSeconds = -1;
        CoverPages.idleFor(1000);
        assertTrue(face.mSeconds >= 0);
    }

    @Test
    public void pluggingInShowsBatteryForTwoSeconds() throws Exception {
        CoverPages c = startWithTheme(0);
        ClockBatteryWapper clock = c.page("Clock", ClockBatteryWapper.class);
        // Level 80, plugged in; the battery view replaces the date, which goes INVISIBLE (keeps
        // its space) rather than GONE.
        c.battery(80, true);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.batteryImg).getVisibility());
        assertEquals("80%", ((TextView) clock.findViewById(R.id.batteryText)).getText().toString());
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.clock_day).getVisibility());

        // After two seconds of looper time the battery view is GONE and the date is back.
        CoverPages.idleFor(2000);
        assertEquals(View.GONE, clock.findViewById(R.id.batteryImg).getVisibility());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.clock_day).getVisibility());
    }

    @Test
    public void tappingThemeStoresItChangesFaceAndReturnsToClock() throws Exception {
        CoverPages c = startWithTheme(2);
        ClockBatteryWapper clock = c.page("Clock", ClockBatteryWapper.class);
        PagerVertical pager = CoverHarness.find(c.root(), null, PagerVertical.class);
        // Item 1 of the vertical pager holds the quick-settings carousel; idle() lets its layout
        // finish before it is searched.
        pager.setCurrentItem(1, false);
        CoverPages.idle();
        QuickSClockThemeView themes = CoverHarness.find(pager, "ClockTheme", QuickSClockThemeView.class);
        // The carousel items carry their theme object under tag_obj, and the current item must be
        // the index of theme 2's object in THEMES, matching the stored theme.
        assertEquals(ClockTheme.THEMES.indexOf(CoverHarness.find(themes, "2", View.class).getTag(R.id.tag_obj)),
                themes.getCurrentItem());

        View three = CoverHarness.find(themes, "3", View.class);
        // The carousel is scrolled to theme 3 before the tap, so the tap lands on the centred
        // item.
        themes.setCurrentItem(ClockTheme.THEMES.indexOf(three.getTag(R.id.tag_obj)), false);
        CoverPages.idle();
        c.tap(three);
        assertEquals(3, SettingCommonUtil.getInstance(c.app).getClockTheme());
        assertEquals("3", shownFace(clock).getTag());
        assertEquals(View.VISIBLE, three.findViewById(R.id.current).getVisibility());
        assertEquals(View.GONE, CoverHarness.find(themes, "2", View.class).findViewById(R.id.current).getVisibility());
        // After the pick the pager is back on item 0, the clock page.
        assertEquals(0, pager.getCurrentItem());
    }

    /** Theme 5 shows the bare level, the others a percentage. */
    @Test
    public void batteryTextFollowsTheme() throws Exception {
        CoverPages c = startWithTheme(5);
        ClockBatteryWapper clock = c.page("Clock", ClockBatteryWapper.class);
        // Same level and plug state as the plug-in test, but theme 5 gives "80" where theme 0 gave
        // "80%".
        c.battery(80, true);
        assertEquals("80", ((TextView) clock.findViewById(R.id.batteryText)).getText().toString());
    }
}
