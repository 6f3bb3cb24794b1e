package com.teltario.flipcover.view.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.teltario.flipcover.mediator.BatteryStatus;
import com.teltario.flipcover2.R;

/**
 * Draws the battery level on the cover's ring while the phone charges or the battery is low: an
 * arc from the top, clockwise, a full circle at level 100.
 */
public class BatteryCover {

    private final RectF mRect;
    private final int mChargeColor;
    private final int mLowColor;

    public BatteryCover(Context context, RectF rect) {
        mRect = rect;
        mChargeColor = context.getResources().getColor(R.color.battery_charge);
        mLowColor = context.getResources().getColor(R.color.battery_low);
    }

    /** Nothing to draw without a status. */
    public boolean needInvalidate(String appTag, BatteryStatus status) {
        return status != null && (status.isPluggedIn() || status.isBatteryLow());
    }

    public void draw(String appTag, Canvas canvas, Paint paint, BatteryStatus status, int level) {
        paint.setShader(null);
        paint.setColor(status.isPluggedIn() ? mChargeColor : mLowColor);
        canvas.drawArc(mRect, -90, 360f * Math.min(level, 100) / 100, false, paint);
    }
}
