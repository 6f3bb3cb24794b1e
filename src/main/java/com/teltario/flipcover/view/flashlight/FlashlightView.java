/*
 * Cover page with one switch that turns the torch on and off through a LightServiceBinder taken
 * from CoverMonitor. Attaching to a window binds the torch service and registers a monitor
 * callback, and detaching undoes both in reverse order. Screen, battery and service connection
 * events all end in updateViews. That method reads the torch state back from the service and
 * redraws the switch and its open and close labels, so the display follows the service rather than
 * the last touch. Releasing the switch goes through setState, which refuses to turn the torch on
 * at low battery.
 */
package com.teltario.flipcover.view.flashlight;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.BatteryStatus;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.SwitchView;
import com.teltario.flipcover.view.alarmcalendar.ToastViewUtil;
import com.teltario.flipcover.view.pager.PagerAd;

public class FlashlightView extends RelativeLayout {
    private final static String TAG = FlashlightView.class.getCanonicalName();
    private Context mContext;
    private View mSwitchParent;
    private SwitchView mSwitchView;
    /**
     * Latest battery status from the monitor, shared by every instance. setState reads it, and
     * only non-null reports replace it.
     */
    private static BatteryStatus sBatteryStatus;
    private static ToastViewUtil mToastViewUtil = null;
    private final MonitorCallback mCall = new MonitorCallback() {

        @Override
        public void onScreenTurnedOn() {
            updateViews();
        }

        @Override
        public void onScreenTurnedOff(int reason) {
            updateViews();
        }

        @Override
        public void onRefreshBatteryInfo(BatteryStatus bStatus) {
            if (bStatus != null) {
                sBatteryStatus = bStatus;
                updateViews();
            }
        }

        @Override
        public void onAppDataChanged(String pkgName, String clsName, Bundle extra) {
            // A data change for this page's own package sets the switch and labels to off without
            // asking the service.
            if (pkgName != null && pkgName.equals(getTag()))
                closeStatusView();
        }

        @Override
        public void onPagerPositionChanged(boolean selected, int index, String pkgName, String clsName, Bundle extra) {
            Log.e(TAG, "onPagerPositionChanged tag = " + pkgName + ", childTag = " + clsName + ", getTag()= " + getTag());
            if (pkgName != null && !(pkgName.equals(getTag()))) {
            }
        }

        @Override
        public void onBindeService(ComponentName cls, boolean connected) {
            super.onBindeService(cls, connected);
            // Redraws once the torch service's package connects, because before that
            // getFlashlightStatus returns false.
            if ("com.teltario.flashlight".equals(cls.getPackageName()) && connected)
                updateViews();
        }
    };
    private LightServiceBinder mLightServiceBinder;

    public FlashlightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public FlashlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FlashlightView(Context context) {
        super(context);
        mContext = context;
    }

    // query value from LightService
    public boolean getFlashlightStatus() {
        // False while no binder is held, and also while the service is not connected, since
        // getTorchlightEnabled then reports false.
        return mLightServiceBinder != null && mLightServiceBinder.getTorchlightEnabled();
    }

    @Override
    public Object getTag() {
        // String tags are converted with PagerAd.toRealTag, so the package comparisons in the
        // callback use the converted value.
        Object tag = super.getTag();
        if (tag instanceof String)
            return PagerAd.toRealTag((String) tag);
        return tag;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSwitchParent = findViewById(R.id.switch_layout);
        mSwitchView = findViewById(R.id.switch_layout_switchview);
        mSwitchView.setOnSwitchChanged(new SwitchView.OnSwitchChanged() {
            @Override
            public void onSwitchTouchUpChanged(boolean isOn) {
                Log.d(TAG, "onSwitchTouchUpChanged");
                setState(isOn);
            }

            @Override
            public void onSwitchTouchDown() {
                Log.d(TAG, "onSwitchTouchDown");
                // Both labels are hidden while the finger is down. The touch-up path shows one
                // again once setState reaches updateViews or closeStatusView.
                findViewById(R.id.switch_layout_openfont).setVisibility(View.GONE);
                findViewById(R.id.switch_layout_closefont).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The binder is shared through CoverMonitor. Each attach adds one to its bind count, and
        // the unbind in onDetachedFromWindow takes it back.
        mLightServiceBinder = CoverMonitor.instance(getContext()).getFlashLightService();
        mLightServiceBinder.bindLightService();
        CoverMonitor.instance(getContext()).registerCallback(mCall);
    }

    @Override
    protected void onDetachedFromWindow() {
        CoverMonitor.instance(getContext()).removeCallback(mCall);
        mLightServiceBinder.unbindLightService();
        super.onDetachedFromWindow();
    }

    private void setState(boolean status) {
        if (mLightServiceBinder != null) {
            if (status) {
                // Turning on is refused when the level is under 10 and no charger is connected. At
                // level 9 unplugged a toast shows and the switch snaps back off, while at level 9
                // plugged in the torch is switched on. Turning off is never checked.
                if (sBatteryStatus.level < 10 && !sBatteryStatus.isPluggedIn()) {
                    ToastViewUtil.getInstance(mContext).show(getResources().getString(R.string.flashlight_low));
                    closeStatusView();
                } else {
                    setStateFun(status);
                }
            } else {
                setStateFun(status);
            }
        }
    }

    private void setStateFun(boolean status) {
        // Sends the new state, records an AppAction/FlashLight event with OPEN or CLOSE, then
        // redraws from what the service now reports.
        mLightServiceBinder.setTorchlightEnabled(status);
        String lightEvent = status ? "OPEN" : "CLOSE";
        GA.sendEvents(mContext, "AppAction", "FlashLight", lightEvent, null);
        updateViews();
    }

    private void updateViews() {
        boolean status = getFlashlightStatus();
        mSwitchView.setSwitchOn(status);
        setTextStatus(status);
    }

    private void setTextStatus(boolean isOpen) {
        if (isOpen) {
            // The open label is offered while the torch is off, and the close label while it is
            // on.
            findViewById(R.id.switch_layout_openfont).setVisibility(View.GONE);
            findViewById(R.id.switch_layout_closefont).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.switch_layout_openfont).setVisibility(View.VISIBLE);
            findViewById(R.id.switch_layout_closefont).setVisibility(View.GONE);
        }
    }

    private void closeStatusView() {
        // Changes only the display; the service state is left as it is.
        mSwitchView.setSwitchOn(false);
        setTextStatus(false);
    }

}
