package com.teltario.flipcover.view.battery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.flipcover.mediator.BatteryStatus;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover2.R;

/**
 * A battery notice laid over the cover (low battery, charger plugged in). It shows the current
 * level and removes itself after a few seconds.
 */
public class BatteryView extends FrameLayout {

    static final long SHOW_TIME = 3000;

    /** Low-battery notice. */
    public static void addto(Context context) {
        addto(context, R.layout.battery_low_view);
    }

    /** Notice from the given layout, whose root is a BatteryView. One notice at a time. */
    public static void addto(Context context, int layoutResId) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        view.setTag(BatteryView.class.getName());
        CoverMonitor.instance(context).addViewToFront(view);
    }

    private final MonitorCallback mMonitorCallback = new MonitorCallback() {
        @Override
        public void onRefreshBatteryInfo(BatteryStatus status) {
            ((TextView) findViewById(R.id.batteryText)).setText(status.level + "%");
        }
    };

    private final Runnable mRemove = new Runnable() {
        @Override
        public void run() {
            CoverMonitor.instance(getContext()).removeViewToFront(BatteryView.this);
        }
    };

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
        postDelayed(mRemove, SHOW_TIME);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mRemove);
        CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
        super.onDetachedFromWindow();
    }
}
