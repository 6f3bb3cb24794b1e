/*
 * Process-wide coordinator for four overlay helpers (phone, calendar, alarm, timer) that share one
 * root view. initUtil sets them up and hooks up the listeners, saveInfoFromIntent stores incoming
 * intent data in each, eventViewChange decides which single overlay stays visible, and recycle
 * removes them all. The helpers are held only between initUtil and recycle; after that
 * eventViewChange finds none and returns 0.
 */
package com.teltario.flipcover.view.intf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.alarmcalendar.AlarmUtil;
import com.teltario.flipcover.view.alarmcalendar.CalendarUtil;
import com.teltario.flipcover.view.phone.PhoneUtil;
import com.teltario.flipcover.view.timer.TimerUtil;

public final class EventViewUtil {
    private final static String TAG = EventViewUtil.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private final static EventViewUtil sEventViewUtil = new EventViewUtil();
    private PhoneUtil mPhoneUtil = null;
    private CalendarUtil mCalendarUtil = null;
    private AlarmUtil mAlarmUtil = null;
    private TimerUtil mTimerUtil = null;

    private EventViewUtil() {
    }

    public static EventViewUtil getInstance() {
        return sEventViewUtil;
    }

    public boolean initUtil(final Context context, ViewGroup viewRoot, IEventViewHideListener hideListener) {
        // A touch on an overlay tells the mediator that a child handled it, so it is not taken as
        // the cover's double tap to sleep.
        IEventViewTouchListener touchListener = new IEventViewTouchListener() {
            @Override
            public void onTouch() {
                CoverMediator.MediatorCallBack mc = CoverMonitor.instance(context).getMediatorCallBack();
                if (mc != null)
                    mc.setOnClickTouchHandledTime();
            }
        };

        // Each helper is initialised with the same context and root before its instance is
        // fetched. The touch listener goes to phone, calendar and alarm but not to the timer, and
        // a null hide listener leaves any earlier one in place.
        PhoneUtil.init(context, viewRoot);
        mPhoneUtil = PhoneUtil.getInstance();
        if (mPhoneUtil != null)
            mPhoneUtil.setmIEventViewTouchListener(touchListener);
        if (mPhoneUtil != null && hideListener != null)
            mPhoneUtil.setmIEventViewHideListener(hideListener);

        CalendarUtil.init(context, viewRoot);
        mCalendarUtil = CalendarUtil.getInstance();
        if (mCalendarUtil != null)
            mCalendarUtil.setmIEventViewTouchListener(touchListener);
        if (mCalendarUtil != null && hideListener != null)
            mCalendarUtil.setmIEventViewHideListener(hideListener);

        AlarmUtil.init(context, viewRoot);
        mAlarmUtil = AlarmUtil.getInstance();
        if (mAlarmUtil != null)
            mAlarmUtil.setmIEventViewTouchListener(touchListener);
        if (mAlarmUtil != null && hideListener != null)
            mAlarmUtil.setmIEventViewHideListener(hideListener);

        TimerUtil.init(context, viewRoot);
        mTimerUtil = TimerUtil.getInstance();
        if (mTimerUtil != null && hideListener != null)
            mTimerUtil.setmIEventViewHideListener(hideListener);

        // True only when all four instances were obtained. The fields are still set for the
        // helpers that were found.
        return !(mPhoneUtil == null ||
                mCalendarUtil == null ||
                mAlarmUtil == null ||
                mTimerUtil == null);
    }

    public static void saveInfoFromIntent(Intent intent) {
        // Each helper reads what it needs from the same intent, in the order phone, alarm, timer,
        // calendar. A null intent is ignored.
        if (intent != null) {
            PhoneUtil.saveInfoFromIntent(intent);
            AlarmUtil.saveInfoFromIntent(intent);
            TimerUtil.saveInfoFromIntent(intent);
            CalendarUtil.saveInfoFromIntent(intent);
        }
    }

    // return 0: nothing was shown ; 1:phone was shown ; 2:calendar was shown ; 3:alarm was shown ; 4:timer was shown
    public int eventViewChange() {
        // This starting value is replaced in every branch.
        int result = 1;
        Log.i(TAG, "(mPhoneUtil==null):" + (mPhoneUtil == null));
        Log.i(TAG, "(mAlarmUtil==null):" + (mAlarmUtil == null));
        Log.i(TAG, "(mTimerUtil==null):" + (mTimerUtil == null));
        Log.i(TAG, "(mCalendarUtil==null):" + (mCalendarUtil == null));
        // Priority runs phone, alarm, timer, calendar. The first helper whose tryToShowOrRemove
        // returns true wins, and every helper below it is removed without being asked. For
        // example, phone false and alarm true removes timer and calendar and returns 3. Helpers
        // above the winner have already had tryToShowOrRemove called.
        if (mPhoneUtil != null && mPhoneUtil.tryToShowOrRemove()) {
            Log.i(TAG, "RESULT_PHONE_WAS_SHOWN");

            if (mAlarmUtil != null)
                mAlarmUtil.remove();

            if (mTimerUtil != null)
                mTimerUtil.remove();

            if (mCalendarUtil != null)
                mCalendarUtil.remove();

            result = 1;

        } else if (mAlarmUtil != null && mAlarmUtil.tryToShowOrRemove()) {
            Log.i(TAG, "RESULT_ALARM_WAS_SHOWN");

            if (mTimerUtil != null)
                mTimerUtil.remove();

            if (mCalendarUtil != null)
                mCalendarUtil.remove();

            result = 3;

        } else if (mTimerUtil != null && mTimerUtil.tryToShowOrRemove()) {
            Log.i(TAG, "RESULT_TIMER_WAS_SHOWN");

            if (mCalendarUtil != null)
                mCalendarUtil.remove();

            result = 4;

        } else if (mCalendarUtil != null && mCalendarUtil.tryToShowOrRemove()) {
            Log.i(TAG, "RESULT_CALENDAR_WAS_SHOWN");

            result = 2;

        } else {
            Log.i(TAG, "RESULT_NOTHING_WAS_SHOWN");

            result = 0;

        }
        return result;

    }

    public void recycle() {
        Log.i(TAG, "recycle");

        // Each helper is removed and its field cleared, so eventViewChange returns 0 until
        // initUtil runs again.
        if (mPhoneUtil != null) {
            mPhoneUtil.remove();
            mPhoneUtil = null;
        }

        if (mAlarmUtil != null) {
            mAlarmUtil.remove();
            mAlarmUtil = null;
        }

        if (mTimerUtil != null) {
            mTimerUtil.remove();
            mTimerUtil = null;
        }

        if (mCalendarUtil != null) {
            mCalendarUtil.remove();
            mCalendarUtil = null;
        }

    }

}
