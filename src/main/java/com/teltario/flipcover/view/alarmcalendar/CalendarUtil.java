/*
 * Shows the newest active calendar reminder on a card placed inside a host view group, and lets
 * the user snooze or dismiss it by dragging a glow-pad target. tryToShowOrRemove reads the
 * provider's alerts into mCalendarList, and setEventInfoToView builds the card on first use and
 * fills it from the list's first entry. A handler message checks the list every minute: it drops
 * expired entries, redraws the card, and hides it once nothing is left. After a snooze or dismiss,
 * the shown entry leaves the list and the next one is shown. The list, mCount and the view fields
 * are shared state guarded by the static lock, and getInstance returns null until init has
 * succeeded.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.LockedMsg;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.intf.AbstractEventViewUtil;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarUtil extends AbstractEventViewUtil implements GlowPadViewCalendar.OnTriggerListener {
    private static final String TAG = CalendarUtil.class.getSimpleName();
    /**
     * Single instance. Each successful init call replaces it, so view and list state from an
     * earlier instance is not carried over.
     */
    private static CalendarUtil mCalendarUtil = null;

    /**
     * Handler message codes: the one-minute refresh tick, and the deferred hide once the last
     * event has been handled.
     */
    private static final int MSG_UPDATE_EVENT = 400;
    private static final int MSG_TRIGGER_HIDE_LISTENER = 402;

    // an event stays listed until 10 minutes after its end (or its begin, if not yet answered)
    private static final long EVENT_EXPIRE_MILLIS = 600000L;
    // the shown event is refreshed every minute
    private static final long UPDATE_INTERVAL_MILLIS = 60000L;

    /**
     * readEventList reads these columns by index: 1 for the event id, 3 for the title, 5 for the
     * attendee status, 6 for all-day, 9 and 10 for begin and end, and 14 and 15 for owner and
     * organizer. Inserting or reordering a column shifts those reads.
     */
    private static final String[] ALERT_PROJECTION = new String[] {
        "_id",                  // 0
        "event_id",             // 1
        "state",                // 2
        "title",                // 3
        "eventLocation",        // 4
        "selfAttendeeStatus",   // 5
        "allDay",               // 6
        "alarmTime",            // 7
        "minutes",              // 8
        "begin",                // 9
        "end",                  // 10
        "description",          // 11
        "account_name",         // 12
        "account_type",         // 13
        "ownerAccount",         // 14
        "organizer",            // 15
    };

    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",                  // 0
        "title",                // 1
        "eventLocation",        // 2
        "selfAttendeeStatus",   // 3
        "allDay",               // 4
        "dtstart",              // 5
        "dtend",                // 6
        "description",          // 7
        "account_name",         // 8
        "account_type",         // 9
        "ownerAccount",         // 10
        "organizer"             // 11
    };

    /**
     * Bound in order to the two STATE placeholders of the alert query, so both fired and scheduled
     * alerts match.
     */
    private static final String[] ACTIVE_ALERTS_SELECTION_ARGS = new String[] {
        Integer.toString(CalendarAlerts.STATE_FIRED), Integer.toString(CalendarAlerts.STATE_SCHEDULED)
    };

    private GlowPadViewCalendar mGlowPadView;
    private CalendarView mCalendarView = null;
    private TextView mTVTitle = null, mTVday = null;
    private TextView mTVFromDate = null, mTVToDate = null, mTVFromTime = null, mTVToTime = null, mTVTimeSplit = null;
    private SettingCommonUtil mSettingCommonUtil = null;
    private ArrayList<CalendarInfo> mCalendarList = null;
    /**
     * Id, begin and end of the card's current event. setEventInfoToView copies them from the
     * list's first entry, and snooze and dismiss send them. The id stays -1 until an event has
     * been shown.
     */
    private long mEventId = -1;
    private long mStartTime,mEndTime;
    /**
     * Entry count of mCalendarList. Each method that changes the list resyncs it, and onTrigger
     * and the refresh tick read it to decide when to hide the card.
     */
    private int mCount = 0;
    /**
     * Static monitor guarding the list, mCount and the view fields. Java monitors are reentrant,
     * so dealOneEvent can call setEventInfoToView while already holding it.
     */
    private static final Object lock = new Object();
    /**
     * Static, so it is shared across instances. saveInfoFromIntent sets it from the reminder
     * intent, and tryToShowOrRemove shows nothing while it is false.
     */
    private static boolean showCalendarNotification = false;

    private CalendarUtil(Context context, ViewGroup viewRoot) {
        super(context, viewRoot);
        mSettingCommonUtil = SettingCommonUtil.getInstance(context);
    }

    /**
     * Returns false and keeps any earlier instance when either argument is null.
     */
    public static synchronized boolean init(Context context, ViewGroup viewRoot) {
        boolean result;
        if (context != null && viewRoot != null) {
            mCalendarUtil = new CalendarUtil(context, viewRoot);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static CalendarUtil getInstance() {
        return mCalendarUtil;
    }

    /**
     * Chooses the action from the drawable of the selected target: the alarm icon snoozes and the
     * cancel icon dismisses, while any other target does nothing. After either action, the shown
     * event is dropped from the list.
     */
    @Override
    public void onTrigger(View v, int target) {
        boolean result = false;
        final int resId = mGlowPadView.getResourceIdForTarget(target);
        if (resId == R.drawable.ic_skin_trigger_alarm) {
            snooze();
            result = true;
        } else if (resId == R.drawable.ic_skin_trigger_cancel) {
            dismiss();
            result = true;
        }
        if(result) {
            synchronized (lock) {
                dealOneEvent((int)mEventId);
                // When entries remain, dealOneEvent has already shown the next one. Otherwise the
                // hide is posted to the handler instead of being run inside this callback.
                if (mCount == 0) {
                    mHandler.sendEmptyMessage(MSG_TRIGGER_HIDE_LISTENER);
                }
            }
        }
    }

    @Override
    public void onReleased(View v, int handle) {

    }

    @Override
    public void onGrabbed(View v, int handle) {

    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {

    }

    /**
     * Starts the calendar app's snooze service for the shown event, passing its id, begin and end.
     * Any failure to start the service is only printed.
     */
    private void snooze() {
        Log.d(TAG,"Calendar snooze: send broadcast mEventId = " + mEventId);
        try {
            Intent intent = new Intent();
            intent.setClassName("com.teltario.calendar", "com.android.calendar.alerts.SnoozeAlarmsService");
            intent.setAction("com.teltario.calendar.action.SNOOZE_ALARM");
            intent.putExtra("eventId", mEventId);
            intent.putExtra("eventStart", mStartTime);
            intent.putExtra("eventEnd", mEndTime);
            getmContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the calendar app's dismiss service with only the event id, then broadcasts
     * EVENT_REMINDER on the alerts URI. Failures are only printed.
     */
    private void dismiss() {
        Log.d(TAG, "Calendar dismiss: send broadcast");
        try {
            Intent intent = new Intent();
            intent.setClassName("com.teltario.calendar", "com.android.calendar.alerts.DismissAlarmsService");
            intent.setAction("com.teltario.calendar.action.DISMISS_ALARM");
            intent.putExtra("eventId", mEventId);
            getmContext().startService(intent);
            Intent i = new Intent();
            i.setAction("android.intent.action.EVENT_REMINDER");
            i.setData(CalendarAlerts.CONTENT_URI);
            getmContext().sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fired and scheduled alerts from the calendar provider.
     */
    private boolean readEventList() {
        // Returns true only when at least one alert was kept. The list is cleared first so no
        // entries survive from an earlier read; mCount is reset to 0 here and is next recounted by
        // setEventInfoToView or the pruning pass.
        boolean result = false;
        synchronized (lock) {
            if (mCalendarList != null) {
                mCalendarList.clear();
            }
            mCount = 0;
            long currentTime = System.currentTimeMillis();
            Cursor alertCursor = null;
            try {
                    // Matches fired or scheduled alerts whose alarm time is not later than now,
                    // newest alarm first. List index 0 is therefore the most recent alarm, and
                    // that is the entry the card shows.
                    alertCursor = getmContext().getContentResolver().query(CalendarAlerts.CONTENT_URI,
                                    ALERT_PROJECTION, "(" + CalendarAlerts.STATE + "=? OR "
                                    + CalendarAlerts.STATE + "=?) AND " + CalendarAlerts.ALARM_TIME
                                    + "<=" + currentTime, ACTIVE_ALERTS_SELECTION_ARGS, CalendarAlerts.ALARM_TIME + " DESC");

                if (alertCursor != null) {
                    long now = System.currentTimeMillis();
                    while (alertCursor.moveToNext()) {
                        final int attendeestatus = alertCursor.getInt(5);
                        final boolean isDeclined = attendeestatus == Attendees.ATTENDEE_STATUS_DECLINED;
                        // Declined events are skipped entirely, whatever their times.
                        if(!isDeclined) {
                            final long eventId = alertCursor.getLong(1);
                            final String title = alertCursor.getString(3);
                            final boolean bAllday = alertCursor.getInt(6) != 0;
                            final long begin = alertCursor.getLong(9);
                            final long end = alertCursor.getLong(10);
                            final String ownerAccount = alertCursor.getString(14);
                            final String eventOrganizer = alertCursor.getString(15);
                            // bRespond is true only for another organizer's invitation that is not
                            // yet answered (see isNoResponseEvent).
                            boolean bRespond = isNoResponseEvent(ownerAccount,eventOrganizer,attendeestatus);
                            // Unanswered invitations expire 10 minutes after they begin, and all
                            // other events 10 minutes after they end. Example: an answered event
                            // ending at time E is kept while now < E + 600000 ms; an unanswered
                            // one beginning at B is dropped from B + 600000 ms on.
                            if((!bRespond && (now < end + EVENT_EXPIRE_MILLIS))
                                || (bRespond && (now < begin + EVENT_EXPIRE_MILLIS))) {
                                //filter invalid event
                                CalendarInfo ci = new CalendarInfo();
                                ci.eventId = eventId;
                                ci.title = title;
                                // The day label is fixed when the alert is read, so its today or
                                // tomorrow wording reflects the date of this read, not of later
                                // redraws.
                                ci.day = formatTimeDay(begin);
                                ci.begin = begin;
                                ci.end = end;
                                ci.bRespond = bRespond;
                                ci.bAllday = bAllday;
                                // The list is created lazily, only once an entry is kept, so it
                                // can still be null after a read that kept nothing.
                                if(mCalendarList == null) {
                                    mCalendarList = new ArrayList<CalendarInfo>();
                                }
                                mCalendarList.add(ci);
                                result = true;
                            }
                        }
                    }
                }
            } finally {
                // The cursor is closed on every path, including an exception thrown while rows are
                // being read.
                if (alertCursor != null) {
                    alertCursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Builds and wires the card once per shown lifetime and caches its child views. It adds the
     * card to the root only when no child tagged TAG is present, so repeated calls never add it
     * twice.
     */
    private void initView() {
        if (mCalendarView == null) {
            mCalendarView = (CalendarView)LayoutInflater.from(getmContext()).inflate(R.layout.skin_calendar, getmViewRoot(), false);
            if (getmIEventViewTouchListener() != null) {
                mCalendarView.setIEventViewTouchListener(getmIEventViewTouchListener());
            }
            mGlowPadView = mCalendarView.getmGlowPadView();
            mGlowPadView.setOnTriggerListener(this);
            mTVTitle = mCalendarView.getmTVTitle();
            mTVday = mCalendarView.getmTVday();
            mTVFromDate = mCalendarView.getmTVFromDate();
            mTVToDate = mCalendarView.getmTVToDate();
            mTVFromTime = mCalendarView.getmTVFromTime();
            mTVToTime = mCalendarView.getmTVToTime();
            mTVTimeSplit = mCalendarView.getmTVTimeSplit();
            // This tag is what the findViewWithTag check below uses to tell whether the card is
            // already attached.
            mCalendarView.setTag(TAG);
            setViewColorTag(mCalendarView);
            // The refresh loop starts only when the card is created. remove cancels it, and the
            // next creation restarts it.
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_EVENT, UPDATE_INTERVAL_MILLIS);
        }
        if (getmViewRoot().findViewWithTag(TAG) == null) {
            Log.i(TAG, "add mCalendarView");
            getmViewRoot().addView(mCalendarView);
        }
    }

    /**
     * Shows the list's first entry and records its id and times for snooze and dismiss. It returns
     * false, leaving the card untouched, when the list is null or empty. Any exception is
     * swallowed, and the result set so far is returned.
     */
    private boolean setEventInfoToView() {
        boolean result = false;
        synchronized (lock) {
            try {
                if (mCalendarList != null) {
                    mCount = mCalendarList.size();
                    if (mCount > 0) {
                        initView();
                        CalendarInfo ci = mCalendarList.get(0);
                        mEventId = ci.eventId;
                        mStartTime = ci.begin;
                        mEndTime = ci.end;
                        mTVTitle.setText(ci.title);
                        boolean isSameYear = isSameYear(ci.begin,ci.end);
                        // Events that begin and end on the same local date show the day label with
                        // the two times. Any other event hides the day label and shows both dates.
                        if(isSameYear && isSameDay(ci.begin,ci.end)) {
                            mTVFromDate.setText("");
                            mTVFromDate.setVisibility(View.INVISIBLE);
                            mTVToDate.setText("");
                            mTVToDate.setVisibility(View.INVISIBLE);
                            mTVday.setText(ci.day);
                            mTVday.setVisibility(View.VISIBLE);
                            mTVFromTime.setText(getDefalutFormartTime(ci.begin));
                            mTVToTime.setText(getDefalutFormartTime(ci.end));
                        } else {
                            if(isSameYear) {
                                // All-day events are formatted in UTC so their dates and times are
                                // not moved by the device's time zone.
                                if(ci.bAllday) {
                                    mTVFromDate.setText(getNumericUTCDate(ci.begin));
                                    mTVToDate.setText(getNumericUTCDate(ci.end));
                                    mTVFromTime.setText(getUTCTime(ci.begin));
                                    mTVToTime.setText(getUTCTime(ci.end));
                                } else {
                                    mTVFromDate.setText(getNumericDate(ci.begin));
                                    mTVToDate.setText(getNumericDate(ci.end));
                                    mTVFromTime.setText(getDefalutFormartTime(ci.begin));
                                    mTVToTime.setText(getDefalutFormartTime(ci.end));
                                }
                            } else {
                                // Spans that cross a year boundary include the year in both dates.
                                if(ci.bAllday) {
                                    mTVFromDate.setText(getNumericUTCYearDate(ci.begin));
                                    mTVToDate.setText(getNumericUTCYearDate(ci.end));
                                    mTVFromTime.setText(getUTCTime(ci.begin));
                                    mTVToTime.setText(getUTCTime(ci.end));
                                } else {
                                    mTVFromDate.setText(getNumericYearDate(ci.begin));
                                    mTVToDate.setText(getNumericYearDate(ci.end));
                                    mTVFromTime.setText(getDefalutFormartTime(ci.begin));
                                    mTVToTime.setText(getDefalutFormartTime(ci.end));
                                }
                            }
                            mTVday.setVisibility(View.GONE);
                            mTVFromDate.setVisibility(View.VISIBLE);
                            mTVToDate.setVisibility(View.VISIBLE);
                        }
                        // The card is made visible again on every redraw.
                        mCalendarView.setVisibility(View.VISIBLE);
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * Drops entries past the same 10-minute cut-off readEventList applies. The <= comparison
     * removes an entry exactly at the boundary, where readEventList stops accepting it. mCount
     * ends equal to the list size.
     */
    private void removeExpireEventFromList() {
        long currentTime = System.currentTimeMillis();
        synchronized (lock) {
            if(mCalendarList != null) {
                mCount = mCalendarList.size();
                // The index advances only when nothing was removed, because a removal shifts the
                // next entry into position i.
                for(int i=0;i<mCount;) {
                    final CalendarInfo ci = mCalendarList.get(i);
                    if((!ci.bRespond && (ci.end + EVENT_EXPIRE_MILLIS <= currentTime))
                        || (ci.bRespond && (ci.begin + EVENT_EXPIRE_MILLIS <= currentTime))) {
                        mCalendarList.remove(i);
                        mCount--;
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * The helpers below all call DateUtils.formatDateTime with the device's locale and time zone;
     * the variants that add FORMAT_UTC format in UTC instead.
     */
    private String getDefalutFormartTime(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss, DateUtils.FORMAT_SHOW_TIME);
    }

    private String getDefaultFormatDate(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss, DateUtils.FORMAT_SHOW_DATE);
    }

    private String getNumericDate(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE);
    }

    private String getNumericUTCDate(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss,
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE);
    }

    private String getUTCTime(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss, DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_TIME);
    }

    private String getNumericYearDate(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss,
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    private String getNumericUTCYearDate(long mss) {
        return DateUtils.formatDateTime(getmContext(), mss, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Compares the formatted date strings, so two instants count as the same day when their local
     * date text is equal.
     */
    private boolean isSameDay(long begintime, long endtime) {
        return getDefaultFormatDate(begintime).equals(getDefaultFormatDate(endtime));
    }

    /**
     * Year of the instant in the default Calendar's time zone, returned as text for isSameYear to
     * compare.
     */
    private String getYear(long mss) {
        final Date date = new Date(mss);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int year = cal.get(Calendar.YEAR);
        return Integer.toString(year);
    }
    private boolean isSameYear(long begintime, long endtime) {
        return getYear(begintime).equals(getYear(endtime));
    }

    /**
     * Returns the today string when startMillis falls on the current local Julian day, the
     * tomorrow string for the next day, and otherwise a date without the year.
     */
    private String formatTimeDay(final long startMillis) {
        String day;

        final String tz = TimeZone.getDefault().getID();
        final Time time = new Time(tz);
        time.setToNow();

        // Julian day numbers make the tomorrow check a plain +1 that also works across month and
        // year ends: if today is day n, tomorrow is n + 1.
        final int today = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        time.set(startMillis);
        final int eventDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);

        if(eventDay == today) {
            day = getmContext().getString(R.string.widget_today);
        } else if(eventDay == (today + 1)) {
            day = getmContext().getString(R.string.widget_tomorrow);
        } else {
            day = DateUtils.formatDateTime(getmContext(), startMillis, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
        }
        return day;
    }

    /**
     * Removes only the first entry with the given id and, if any entries remain, shows the new
     * first entry. When none remain, the card is left for the caller to hide.
     */
    private void dealOneEvent(final int eventid) {
        synchronized (lock) {
            if (mCalendarList != null) {
                for (int i=0; i<mCount; i++) {
                    final CalendarInfo ci = mCalendarList.get(i);
                    if (ci.eventId == eventid) {
                        mCalendarList.remove(i);
                        mCount--;
                        break;
                    }
                }
                if (mCount > 0) {
                    setEventInfoToView();
                }
            }
        }
    }

    /**
     * True only when the event's organizer does not match the calendar owner and the owner's
     * attendee status is invited or none. Events the owner organizes, and answered invitations,
     * give false.
     */
    private boolean isNoResponseEvent(String calendarOwnerAccount, String organizer, int selfAttendeeStatus) {
        boolean bRet = false;
        if(!isEquivToOwnerEmail(calendarOwnerAccount,organizer)) {
            //not self event
            if (selfAttendeeStatus == Attendees.ATTENDEE_STATUS_INVITED
                    || selfAttendeeStatus == Attendees.ATTENDEE_STATUS_NONE) {
                //not response event
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Two addresses count as the same owner when they are equal ignoring case. Otherwise, after
     * lowercasing, each must split at '@' into exactly two parts, the local parts must be
     * identical and non-empty, and one domain must contain the other. For example, local part x
     * with domains host and mail.host match. An empty or null value never matches.
     */
    private boolean isEquivToOwnerEmail(String ownerEmail, String objEmail) {
        boolean result = true;
        if (TextUtils.isEmpty(ownerEmail) || TextUtils.isEmpty(objEmail)) {
            result = false;
        } else if (!ownerEmail.equalsIgnoreCase(objEmail)) {
            ownerEmail = ownerEmail.toLowerCase();
            objEmail = objEmail.toLowerCase();
            String[] ownerArgs = ownerEmail.split("@");
            String[] objArgs = objEmail.split("@");
            // split gives other than two parts when there is no '@', more than one, or nothing
            // after it.
            if (ownerArgs.length != 2 || objArgs.length != 2) {
                result = false;
            } else if (TextUtils.isEmpty(objArgs[0]) || !objArgs[0].equals(ownerArgs[0])) {
                result = false;
            } else if (TextUtils.isEmpty(objArgs[1]) || TextUtils.isEmpty(ownerArgs[1])
                    || (!objArgs[1].contains(ownerArgs[1]) && !ownerArgs[1].contains(objArgs[1]))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows events only when the reminder flag is set, the keyguard is not secure-locked, and the
     * settings enable calendar notifications without restriction. A failing keyguard check counts
     * as not locked. In every other case, including when readEventList keeps nothing, the card is
     * removed. The return value is readEventList's result.
     */
    public boolean tryToShowOrRemove() {
        boolean result = false;
        boolean isSecureLock = false;
        try {
            isSecureLock = LockedMsg.isKeyguardSecureLocked(getmContext());
        } catch (Exception e) {
        }
        if(showCalendarNotification && !isSecureLock && mSettingCommonUtil != null && mSettingCommonUtil.showCalendarNotification() && !mSettingCommonUtil.isRestrict()) {
            result = readEventList();
            if (result) {
                Log.d(TAG, "tryToShowOrRemove:true");
                setEventInfoToView();
                return result;
            }
        }
        Log.d(TAG, "tryToShowOrRemove:false");
        remove();
        return result;
    }

    /**
     * Detaches and releases the card and clears every cached child reference, so initView rebuilds
     * them next time. The refresh message is cancelled even when there is no card. The event list
     * itself is kept.
     */
    public void remove() {
        try {
            synchronized (lock) {
                if (mCalendarView != null) {
                    Log.i(TAG, "remove mCalendarView");
                    getmViewRoot().removeView(mCalendarView);
                    mCalendarView.recyle();
                    mGlowPadView = null;
                    mTVTitle = null;
                    mTVday = null;
                    mTVFromDate = null;
                    mTVToDate = null;
                    mTVFromTime = null;
                    mTVToTime = null;
                    mTVTimeSplit = null;
                    mCalendarView = null;
                }
            }
            mHandler.removeMessages(MSG_UPDATE_EVENT);
        } catch (Exception e) {
        }
    }

    /**
     * Only the EVENT_REMINDER action updates showCalendarNotification, from its boolean extra,
     * which is false when absent. The dismiss action is only logged, and null or other actions are
     * ignored. Action names are compared ignoring case.
     */
    public static void saveInfoFromIntent(Intent intent) {
        final String action = (intent == null ? null : intent.getAction());
        if("com.teltario.calendar.action.NOTIFY_DISMISS_ALARM".equalsIgnoreCase(action)) {
            Log.i(TAG, "action:" + action);
        } else if("com.teltario.calendar.action.EVENT_REMINDER".equalsIgnoreCase(action)) {
            Log.i(TAG, "action:" + action);
            try {
                showCalendarNotification = intent.getBooleanExtra("showEventNotification", false);
                Log.i(TAG, "EXTRA_SHOW_EVENT_NOTIFICATION:" + showCalendarNotification);
            }catch(Exception e) {
            }
        }
    }

    /**
     * One kept alert row. bRespond marks an unanswered invitation, which expires relative to begin
     * instead of end. day is the label computed at read time.
     */
    class CalendarInfo {
        public long eventId;
        public long begin;
        public long end;
        public String title;
        public String day;
        public boolean bRespond;
        public boolean bAllday;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the instance, so all
     * messages run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted after the last event was snoozed or dismissed: it tears down the card and
                // tells the hide listener.
                case MSG_TRIGGER_HIDE_LISTENER:
                    Log.d(TAG,"MSG_TRIGGER_HIDE_LISTENER");
                    remove();
                    if (getmIEventViewHideListener() != null) {
                        getmIEventViewHideListener().onHide();
                    }
                    removeMessages(MSG_TRIGGER_HIDE_LISTENER);
                    break;
                // Minute tick: prune expired entries. With none left, it hides the card and stops.
                // Otherwise it redraws the first entry and schedules the next tick, so the loop
                // runs only while events remain.
                case MSG_UPDATE_EVENT:
                    Log.d(TAG, "MSG_UPDATE_EVENT");
                    removeExpireEventFromList();
                    if(mCount == 0) {
                        remove();
                        if (getmIEventViewHideListener() != null) {
                            getmIEventViewHideListener().onHide();
                        }
                        this.removeMessages(MSG_UPDATE_EVENT);
                    } else {
                        setEventInfoToView();
                        sendEmptyMessageDelayed(MSG_UPDATE_EVENT, UPDATE_INTERVAL_MILLIS);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
