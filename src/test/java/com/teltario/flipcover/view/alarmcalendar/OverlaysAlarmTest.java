/*
 * Drives the alarm and calendar-reminder panels of the closed cover from start to finish. Each
 * test shows the cover, delivers the broadcast another app would send, and checks the panel laid
 * over the front while the pager is hidden. It then checks the broadcast or service that the
 * answer produces. Drags on the panel's glow pad pick the answer, a rightward drag snoozing and a
 * leftward one dismissing, and keys act on the alarm too. The reminder tests share a calendar
 * provider whose calendar_alerts rows the helpers write with times relative to the wall clock, so
 * remind() comes before alert() and send().
 */
package com.teltario.flipcover.view.alarmcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.view.phone.OverlaysCover;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The alarm panel and the calendar reminder: from the other app's broadcast to the answer. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysAlarmTest {

    /**
     * Two rounds on one intent: the first ends with a pad drag and leaves a snooze notice, and the
     * second ends with a key while the panel shows.
     */
    @Test
    public void alarmKeepsTheCoverAwakeAndIsSnoozedByThePadAndDismissedByAKey() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        // The snooze length of 10 comes back in the notice text; VOL_ACTION is sent as given, and
        // the test expects a volume-down key to end the second ringing with a dismiss.
        Intent alarm = new Intent("com.teltario.voiceagent.START_ALARM").putExtra("SNOOZE_LENTH", "10")
                .putExtra("VOL_ACTION", "2");
        cover.send(alarm);
        AlarmView panel = (AlarmView) cover.front().findViewWithTag("AlarmUtil");
        assertEquals(View.INVISIBLE, cover.pager().getVisibility());
        // Ten seconds of scheduler time pass with the panel up, and the fake system's call log
        // must then hold no sleep request.
        CoverHarness.idle(10000);
        assertFalse("kept awake", cover.system.calls.contains("sleep"));

        // A drag of 150 px to the right on the glow pad answers snooze; the idle lets the answer's
        // broadcast and the panel removal run.
        OverlaysCover.drag(panel.getmGlowPadView(), 150, 0);
        OverlaysCover.idle();
        // sent() gathers the matching actions sent so far; at this point only the snooze has gone
        // out.
        assertEquals("ALARM_SNOOZE", cover.sent(".*ALARM_(SNOOZE|DISMISS)"));
        assertNull(cover.front().findViewWithTag("AlarmUtil"));
        // The panel gives way to a notice as the front's first child, carrying the snooze length
        // from the intent.
        assertEquals("Snoozing for 10 minutes", ((TextView) cover.front().getChildAt(0)).getText().toString());

        cover.send(alarm);
        cover.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The earlier snooze stays in the record, so the key adds only the dismiss after it.
        assertEquals("ALARM_SNOOZE ALARM_DISMISS", cover.sent(".*ALARM_(SNOOZE|DISMISS)"));
        assertNull(cover.front().findViewWithTag("AlarmUtil"));
    }

    /**
     * One minute in milliseconds, the unit of every time offset in the reminder tests.
     */
    static final long MIN = 60000;

    /** An alert of an event, its times in ms from now; the organizer is not the owner. */
    static void alert(long eventId, String title, int state, int attendee, long alarm, long begin, long end) {
        // Offsets become absolute times from one reading of the wall clock, so a row's alarm,
        // begin and end keep their spacing; later asserts recompute expected times from the same
        // clock.
        long now = System.currentTimeMillis();
        // Writes straight into the table that remind() registered, with allDay fixed at 0 and the
        // owner and organizer accounts different.
        OverlaysCover.db.execSQL("insert into calendar_alerts (event_id, state, title, selfAttendeeStatus, allDay, alarmTime,"
                + " begin, end, ownerAccount, organizer) values (?, ?, ?, ?, 0, ?, ?, ?, 'me@x.com', 'boss@x.com')",
                new Object[]{eventId, state, title, attendee, now + alarm, now + begin, now + end});
    }

    /**
     * Shows the cover, turns the cover's calendar setting on and registers a calendar provider
     * whose calendar_alerts table has the columns the panel reads.
     */
    static OverlaysCover remind() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        CoverHarness.setting("asus_transcover_calendar", 1);
        OverlaysCover.provide("com.android.calendar", "create table calendar_alerts (_id, event_id, state integer,"
                + " title, eventLocation, selfAttendeeStatus, allDay, alarmTime, minutes, begin, end, description,"
                + " account_name, account_type, ownerAccount, organizer)");
        return cover;
    }

    static void send(OverlaysCover cover) {
        // The reminder broadcast carries the alerts URI and asks for the event notification.
        cover.send(new Intent("com.teltario.calendar.action.EVENT_REMINDER", CalendarAlerts.CONTENT_URI)
                .putExtra("showEventNotification", true));
    }

    @Test
    public void newestReminderShowsAndIsSnoozedThenTheNextDismissed() throws Exception {
        OverlaysCover cover = remind();
        // Both alerts have fired, Standup two minutes ago and Lunch one minute ago, so Lunch is
        // the newest and shows first, with its begin ten minutes from now as the from time.
        alert(1, "Standup", CalendarAlerts.STATE_FIRED, 1, -2 * MIN, 5 * MIN, 35 * MIN);
        alert(2, "Lunch", CalendarAlerts.STATE_FIRED, 1, -MIN, 10 * MIN, 70 * MIN);
        send(cover);
        CalendarView panel = (CalendarView) cover.front().findViewWithTag("CalendarUtil");
        assertEquals(View.INVISIBLE, cover.pager().getVisibility());
        assertEquals("Lunch", panel.getmTVTitle().getText().toString());
        // FORMAT_SHOW_TIME renders only the time of day, so the ten-minute offset is the whole of
        // this check.
        assertEquals(DateUtils.formatDateTime(cover.app, System.currentTimeMillis() + 10 * MIN,
                DateUtils.FORMAT_SHOW_TIME), panel.getmTVFromTime().getText().toString());

        OverlaysCover.drag(panel.getmGlowPadView(), 150, 0);
        // The state change is written before idling, so the refresh that the snooze triggers no
        // longer counts Lunch and falls back to Standup.
        OverlaysCover.db.execSQL("update calendar_alerts set state = 2 where event_id = 2"); // as the calendar app does
        OverlaysCover.idle();
        // The answer reaches the calendar app's alert service as a started service carrying the
        // event id, here 2 for Lunch.
        Intent snooze = shadowOf(cover.app).getNextStartedService();
        assertEquals("com.android.calendar.alerts.SnoozeAlarmsService", snooze.getComponent().getClassName());
        assertEquals(2, snooze.getLongExtra("eventId", 0));
        // The same panel object stays up and now holds the remaining alert.
        assertEquals("Standup", panel.getmTVTitle().getText().toString());

        // A leftward drag dismisses Standup, which is again marked answered in the table before
        // idling.
        OverlaysCover.drag(panel.getmGlowPadView(), -150, 0);
        OverlaysCover.db.execSQL("update calendar_alerts set state = 2 where event_id = 1");
        OverlaysCover.idle();
        Intent dismiss = shadowOf(cover.app).getNextStartedService();
        assertEquals("com.android.calendar.alerts.DismissAlarmsService", dismiss.getComponent().getClassName());
        assertEquals(1, dismiss.getLongExtra("eventId", 0));
        // With no alert left, the panel is removed and the pager comes back.
        assertNull(cover.front().findViewWithTag("CalendarUtil"));
        assertEquals(View.VISIBLE, cover.pager().getVisibility());
    }

    @Test
    public void onlyFiredOrDueAnswerableRemindersShowUntilTenMinutesAfterTheirEnd() throws Exception {
        // Only Due is expected to show. Dismissed is in the dismissed state, Later rings five
        // minutes from now, and Declined and Unanswered differ from Due in attendee status. Once
        // Due expires no panel remains, so none of these four ever counts.
        OverlaysCover cover = remind();
        // "Due" ended almost ten minutes ago; it expires in three seconds
        alert(1, "Due", CalendarAlerts.STATE_SCHEDULED, 1, -40 * MIN, -30 * MIN, -10 * MIN + 3000);
        alert(2, "Dismissed", CalendarAlerts.STATE_DISMISSED, 1, 0, 5 * MIN, 30 * MIN);
        alert(3, "Later", CalendarAlerts.STATE_SCHEDULED, 1, 5 * MIN, 10 * MIN, 30 * MIN);
        alert(4, "Declined", CalendarAlerts.STATE_FIRED, 2, 0, 5 * MIN, 30 * MIN);
        alert(5, "Unanswered", CalendarAlerts.STATE_FIRED, 3, -20 * MIN, -11 * MIN, 30 * MIN);
        send(cover);
        CalendarView panel = (CalendarView) cover.front().findViewWithTag("CalendarUtil");
        // Due shows although it is only scheduled: its alarm time has passed, and its end plus ten
        // minutes lies three seconds ahead.
        assertEquals("Due", panel.getmTVTitle().getText().toString());

        // Wall-clock time must pass for Due's window to close, because the rows hold wall-clock
        // times.
        Thread.sleep(3100);
        // Scheduler time then reaches 57 s after the broadcast; Due has expired, yet the panel
        // keeps it because no refresh has come.
        CoverHarness.idle(MIN - 3000);
        assertEquals("refreshed only each minute", "Due", panel.getmTVTitle().getText().toString());
        // The last 3 s complete the minute (57 s plus 3 s), so the refresh runs and finds nothing
        // to show.
        CoverHarness.idle(3000);
        assertNull(cover.front().findViewWithTag("CalendarUtil"));
    }
}
