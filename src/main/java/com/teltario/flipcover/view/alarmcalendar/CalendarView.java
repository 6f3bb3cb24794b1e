/*
 * Layout root of the calendar reminder card. Once inflation finishes, it looks up its glow pad and
 * text children so CalendarUtil can fill them through the getters. Every touch on the card or the
 * glow pad is reported to the registered touch listener and then passed on unconsumed, and recyle
 * hands release to the glow pad.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.intf.IEventViewTouchListener;

public final class CalendarView extends LinearLayout {
    private GlowPadViewCalendar mGlowPadView = null;
    private TextView mTVTitle = null, mTVday = null;
    private TextView mTVFromDate = null, mTVToDate = null, mTVFromTime = null, mTVToTime = null, mTVTimeSplit = null;
    private IEventViewTouchListener iEventViewTouchListener;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The touch listener reads this field on every event, so it can be set before or after
     * inflation. A null value means touches are not reported.
     */
    public void setIEventViewTouchListener(IEventViewTouchListener listener) {
        iEventViewTouchListener = listener;
    }

    /**
     * Children can only be found once inflation has finished, so every getter returns null before
     * this runs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnTouchListener(mTouchListener);
        mGlowPadView = findViewById(R.id.calendar_glowpadview_glow_pad_view);
        mGlowPadView.setOnTouchListener(mTouchListener);
        mTVTitle = findViewById(R.id.calendar_title);
        mTVday = findViewById(R.id.calendar_day);
        mTVFromDate = findViewById(R.id.calendar_from_date);
        mTVToDate = findViewById(R.id.calendar_to_date);
        mTVFromTime = findViewById(R.id.calendar_from_time);
        mTVToTime = findViewById(R.id.calendar_to_time);
        mTVTimeSplit = findViewById(R.id.calendar_time_split);
    }

    public final GlowPadViewCalendar getmGlowPadView() {
        return mGlowPadView;
    }

    public final TextView getmTVTimeSplit() {
        return mTVTimeSplit;
    }

    public final TextView getmTVTitle() {
        return mTVTitle;
    }

    public final TextView getmTVday() {
        return mTVday;
    }

    public final TextView getmTVFromDate() {
        return mTVFromDate;
    }

    public final TextView getmTVToDate() {
        return mTVToDate;
    }

    public final TextView getmTVFromTime() {
        return mTVFromTime;
    }

    public final TextView getmTVToTime() {
        return mTVToTime;
    }

    /**
     * Returns false so the touch still goes through the views' normal handling after being
     * reported.
     */
    OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (iEventViewTouchListener != null) {
                iEventViewTouchListener.onTouch();
            }
            return false;
        }
    };

    /**
     * Does nothing before inflation, while the glow pad is still null.
     */
    public void recyle() {
        if (mGlowPadView != null) {
            mGlowPadView.recyle();
        }
    }
}
