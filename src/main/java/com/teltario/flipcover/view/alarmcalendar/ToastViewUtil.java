/*
 * Shows one message at a time over the cover through CoverMonitor's front layer. show removes any
 * current message, inflates a new one and schedules its removal after SHOW_TIME (2000 ms), and
 * hide cancels that timer before removing the view. A single shared instance serves every caller.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover2.R;

/**
 * A short message laid over the cover for a moment, like a toast: one at a time, a new message
 * replaces the shown one.
 */
public class ToastViewUtil {

    static final long SHOW_TIME = 2000;

    private static ToastViewUtil sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mView;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private ToastViewUtil(Context context) {
        // The application context is kept so the shared instance holds no caller's activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ToastViewUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastViewUtil(context);
        }
        return sInstance;
    }

    public void show(String msg) {
        // Hiding first also cancels the previous timer, so an old message's timer cannot remove
        // the new message early.
        hide();
        mView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
        mView.setText(msg);
        CoverMonitor.instance(mContext).addViewToFront(mView);
        mHandler.postDelayed(mHide, SHOW_TIME);
    }

    public void hide() {
        mHandler.removeCallbacks(mHide);
        if (mView != null) {
            CoverMonitor.instance(mContext).removeViewToFront(mView);
            mView = null;
        }
    }
}
