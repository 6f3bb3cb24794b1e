/*
 * Exercises the calendar page against a calendar provider table filled in setUp, opened through
 * ProviderPages on a 360x640 dp xhdpi screen with native graphics. The today view reads events at
 * each screen-on, so tests change the table's rows and call screenOn to refresh. The month grid is
 * reached by a swipe, and its cells are found by tags made of year, zero-based month and day.
 * Helpers of the grid and the query class are also called directly to check locale, month-end and
 * multi-day cases.
 */
package com.teltario.flipcover.view.calendar;

import static com.teltario.flipcover2.CoverHarness.find;
import static com.teltario.flipcover.view.ProviderPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextSwitcher;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Calendar page: today's date and events, the month grid, one day's list, and their rules; on
 * the host example's screen, where the ring takes the touches that fall in its band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarPageTest {
    /**
     * Taken when the test instance is built; setUp and the asserts derive every expected day from
     * it.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * Rows in the column order of setUp's table; tests add or clear rows before the page next
     * reads them.
     */
    private ProviderPages.Table instances;

    /** The calendar provider holds a timed event and an all-day event today. */
    @Before
    public void setUp() {
        instances = ProviderPages.table("com.android.calendar", "title", "begin", "end", "description",
                "allDay", "hasExtendedProperties", "event_id", "eventTimezone", "hasAlarm", "rrule", "rdate");
        // The all-day event starts at midnight UTC of the local date, matching its eventTimezone
        // of UTC; clear() zeroes the time fields first.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        // The timed event begins at 10 in the local zone today; only the hour is set, so minutes
        // and seconds keep their current values.
        Calendar at = (Calendar) today.clone();
        at.set(Calendar.HOUR_OF_DAY, 10);
        long ten = at.getTimeInMillis();
        // Dentist lasts one hour (3600000 ms), with allDay 0 and event_id 1.
        instances.rows.add(new Object[] {"Dentist", ten, ten + 3600000, "", 0, 0, 1, TimeZone.getDefault().getID(), 0, null, null});
        long day = utc.getTimeInMillis();
        // Holiday spans exactly one day (86400000 ms) and is flagged all-day.
        instances.rows.add(new Object[] {"Holiday", day, day + 86400000, "", 1, 0, 2, "UTC", 0, null, null});
    }

    /**
     * The month is zero-based, so 15 March 2025 gives 2025-2-15, the form of the grid cells' tags.
     */
    private static String tag(Calendar c) {
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DATE);
    }

    /** The user swipes the Calendar page up to its month grid. */
    private static CalendarDays month(CoverHarness h) {
        // At xhdpi the 360 dp width is 720 px, so x 360 is the centre; the finger rises from 560
        // to 160 in 40 px steps, a 400 px swipe.
        h.touch(MotionEvent.ACTION_DOWN, 360, 560);
        for (int y = 520; y >= 160; y -= 40) {
            h.touch(MotionEvent.ACTION_MOVE, 360, y);
        }
        h.touch(MotionEvent.ACTION_UP, 360, 160);
        // settle lets the page change finish before the grid is looked up by its tag.
        h.settle();
        return find(h.window(), "CalendarMonth", CalendarDays.class);
    }

    private static void screenOn(CoverHarness h) throws Exception {
        // The screen-on callback makes the page reload its rows, and idle(0) runs the work that
        // was posted.
        h.service.onScreenTurnedOn(null);
        CoverHarness.idle(0);
    }

    @Test
    public void todayPageShowsTheDateAndEventsOneAPage() throws Exception {
        CoverHarness h = ProviderPages.open("Calendar");
        screenOn(h);
        CalendarView page = find(h.window(), null, CalendarView.class);
        ViewPager dates = page.findViewById(R.id.cover_pager);
        ViewPager events = page.findViewById(R.id.event_pager);

        // One date page and two event pages, Dentist and Holiday, with the counter starting at
        // 1/2.
        assertEquals(1, dates.getAdapter().getCount());
        assertEquals(String.valueOf(today.get(Calendar.DATE)), text(dates, R.id.calendarclock));
        assertEquals(2, events.getAdapter().getCount());
        assertEquals("1/2", text(page, R.id.pos));
        page.findViewById(R.id.next).performClick();
        assertEquals("2/2", text(page, R.id.pos));
        // On the last event the next arrow hides.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.next).getVisibility());

        // Holiday is kept aside for reuse, then the table is emptied so the refresh finds no
        // event.
        Object[] holiday = instances.rows.remove(1);
        instances.rows.clear();
        screenOn(h);
        assertEquals(View.GONE, events.getVisibility());
        assertEquals(h.app.getString(R.string.calendar_no_event), text(page, R.id.no_event));

        // With an event back but a secure lock in place, the page hides events and asks for an
        // unlock instead.
        instances.rows.add(holiday);
        KeyguardManager km = h.app.getSystemService(KeyguardManager.class);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setKeyguardLocked(true);
        screenOn(h);
        assertEquals(View.GONE, events.getVisibility());
        assertEquals(h.app.getString(R.string.unlock_calendar), text(page, R.id.no_event));
    }

    @Test
    public void monthPageMarksTodayAndEventDaysAndTurnsTheMonth() throws Exception {
        CoverHarness h = ProviderPages.open("Calendar");
        CalendarDays month = month(h);
        ViewGroup todayCell = (ViewGroup) month.findViewWithTag(tag(today));
        Calendar other = (Calendar) today.clone();
        // Moves three days while staying inside the month: dates above 15 go back and the rest go
        // forward, e.g. 16 becomes 13 and 15 becomes 18, never past a 28-day month's end; setUp's
        // events fall on today, not on this day.
        other.add(Calendar.DATE, today.get(Calendar.DATE) > 15 ? -3 : 3);
        ViewGroup otherCell = (ViewGroup) month.findViewWithTag(tag(other));

        assertEquals(DateFormat.format("MMM yyyy", today).toString(),
                text(((TextSwitcher) month.findViewById(R.id.time_format)).getCurrentView(), View.NO_ID));
        // Child 0 of a cell carries today's highlight as its background, and child 1 is the event
        // marker.
        assertNotNull(todayCell.getChildAt(0).getBackground());
        assertNull(otherCell.getChildAt(0).getBackground());
        assertEquals(View.VISIBLE, todayCell.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, otherCell.getChildAt(1).getVisibility());

        // The grid turns (mid-month days show in no other month's grid) and stays past a tick.
        CoverHarness.tap(month.findViewById(R.id.cal_right_arrow));
        // A time tick after the turn must not pull the grid back to the current month.
        h.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        CoverHarness.idle(0);
        // DATE is set to 15 before any month arithmetic, so Calendar.add never clamps it.
        Calendar mid = (Calendar) today.clone();
        mid.set(Calendar.DATE, 15);
        assertNull(month.findViewWithTag(tag(mid)));
        mid.add(Calendar.MONTH, 1);
        assertNotNull(month.findViewWithTag(tag(mid)));
        // Two left taps from next month reach the previous month, matched by moving mid back two
        // months.
        CoverHarness.tap(month.findViewById(R.id.cal_left_arrow));
        CoverHarness.tap(month.findViewById(R.id.cal_left_arrow));
        mid.add(Calendar.MONTH, -2);
        assertNotNull(month.findViewWithTag(tag(mid)));

        // Held on a 31st (the page shown on January 31st), the right arrow turns to February.
        ReflectionHelpers.<Calendar>getField(month, "mCurrentCalendar").set(2025, Calendar.JANUARY, 31);
        // Calendar.add clamps January 31 plus one month to February 28, whereas setting the month
        // field leniently would land on March 3; the tag 2025-1-15 is a February day.
        CoverHarness.tap(month.findViewById(R.id.cal_right_arrow));
        assertNotNull(month.findViewWithTag("2025-1-15"));
    }

    @Test
    public void tappingADayOpensItsEventsInFrontAndBackClosesThem() throws Exception {
        // An event on the grid's bottom left corner: the month's last Sunday.
        Calendar sunday = (Calendar) today.clone();
        // From the month's last day, adding SUNDAY minus the weekday steps back 0 to 6 days to the
        // last Sunday, since SUNDAY is 1; e.g. a month ending on a Wednesday (4) moves back 3
        // days.
        sunday.set(Calendar.DATE, sunday.getActualMaximum(Calendar.DATE));
        sunday.add(Calendar.DATE, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
        sunday.set(Calendar.HOUR_OF_DAY, 9);
        long nine = sunday.getTimeInMillis();
        // The row is added before the page opens, so its first read sees it; event_id 3 keeps it
        // apart from setUp's events.
        instances.rows.add(new Object[] {"Checkup", nine, nine + 3600000, "", 0, 0, 3, TimeZone.getDefault().getID(), 0, null, null});
        CoverHarness h = ProviderPages.open("Calendar");
        // Taps that Sunday's cell in the grid reached by swiping.
        CoverHarness.tap(month(h).findViewWithTag(tag(sunday)));
        CalendarEventList list = find(h.window(), null, CalendarEventList.class);
        ListView rows = list.findViewById(R.id.list);

        List<String> titles = new ArrayList<>();
        // Titles come from the list adapter's EventInfo items, and the failure message shows all
        // of them if Checkup is missing.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((EventInfo) rows.getAdapter().getItem(i)).title);
        }
        assertTrue(titles.toString(), titles.contains("Checkup"));
        CoverHarness.tap(list.findViewById(R.id.back));
        // Back removes the list from the window entirely.
        assertNull(find(h.window(), null, CalendarEventList.class));
    }

    /** The Sunday-first grid holds every day of the month, also where weeks start on Monday. */
    @Test
    public void monthGridHoldsEveryDayWhateverTheFirstWeekday() {
        // The default locale is JVM-wide, so it is saved and restored in finally; Germany starts
        // its weeks on Monday.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The grid is built directly on the application context, without the cover.
            CalendarDayEvents grid = new CalendarDayEvents(RuntimeEnvironment.getApplication());
            grid.setYearMonth(2025, Calendar.MARCH);
            for (int day = 1; day <= 31; day++) {
                assertEquals("day " + day, View.VISIBLE, grid.findViewWithTag("2025-2-" + day).getVisibility());
            }
            // March 1 2025 is a Saturday, so in a Sunday-first week it is child 6 of the first
            // row.
            assertEquals(grid.findViewWithTag("2025-2-1"), ((ViewGroup) grid.getChildAt(0)).getChildAt(6));
            // An all-day event Nov 20 to Jan 5 marks all of December.
            long nov20 = 1763596800000L;
            // 46 days from November 20, with the end exclusive, reach January 5: 10 days of
            // November, 31 of December and 5 of January.
            instances.rows.add(new Object[] {"Trip", nov20, nov20 + 46 * 86400000L, "", 1, 0, 3, "UTC", 0, null, null});
            // The returned map is keyed by a one-based, zero-padded month, unlike the grid tags;
            // December 5 lies wholly inside the trip.
            assertTrue(CalendarEventQuery.haveEventAllMonth(RuntimeEnvironment.getApplication(), 2025, Calendar.DECEMBER).get("2025-12-05"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Collapses runs of spaces, so the asserts do not depend on padding in the formatted span.
     */
    private static String span(long begin, long end, String zone, int allDay) {
        return CalendarEventQuery.getAllDaySpan(RuntimeEnvironment.getApplication(), begin, end, zone, allDay)
                .replaceAll(" +", " ");
    }

    /** Spans of multi-day events: an all-day event's end is exclusive, a timed one's is not. */
    @Test
    public void eventSpansNameTheFirstAndLastDay() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2025, Calendar.MARCH, 29);
        long mar29 = c.getTimeInMillis();
        // Three all-day days from March 29, end exclusive, name 29 to 31 with the month written
        // once.
        assertEquals("Mar 29 - 31", span(mar29, mar29 + 3 * 86400000L, "UTC", 1));
        // A single all-day day has no span and gives the empty string.
        assertEquals("", span(mar29, mar29 + 86400000L, "UTC", 1));

        String zone = TimeZone.getDefault().getID();
        c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.MARCH, 3, 10, 0);
        long begin = c.getTimeInMillis();
        c.set(2025, Calendar.MARCH, 4, 15, 0);
        String span = span(begin, c.getTimeInMillis(), zone, 0);
        // Timed events keep their end day: March 3 10:00 to March 4 15:00 shows 03 to 04, without
        // repeating the month, and with times after the commas.
        assertTrue(span, span.startsWith("Mar 03, ") && span.contains(" - 04, "));
        c.set(2026, Calendar.JANUARY, 2, 9, 0);
        span = span(begin, c.getTimeInMillis(), zone, 0);
        // Across a year, both ends carry month and year.
        assertTrue(span, span.startsWith("Mar 03, 2025, ") && span.contains(" - Jan 02, 2026, "));
    }
}
