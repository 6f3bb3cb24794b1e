package com.teltario.flipcover.view.battery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Place of the battery notice inside the cover (R.id.batttery_toast). CoverMediatorView only
 * looks it up; the notices themselves are BatteryView overlays.
 */
public class BatteryToast extends View {

    public BatteryToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
