/*
 * Builds the call panel's glow-pad ring from the GlowPadViewAlarm style attributes instead of the
 * parent's, then frees the attribute array. recyle only forwards to the parent's recycle.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.teltario.flipcover.view.phone.GlowPadViewPhone;
import com.teltario.flipcover2.R;

/**
 * The alarm panel's glow pad: the call panel's ring, styled by the GlowPadViewAlarm attributes.
 */
public class GlowPadViewAlarm extends GlowPadViewPhone {

	public GlowPadViewAlarm(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadViewAlarm);
		// The radii and snap margin fall back to 100, 32 and 20 dp scaled by density, for example
		// 200, 64 and 40 px at density 2. A missing target array passes resource id 0.
		setRing(a.getResourceId(R.styleable.GlowPadViewAlarm_alarmTargetDrawables, 0),
				a.getDrawable(R.styleable.GlowPadViewAlarm_alarmHandleDrawable),
				a.getDrawable(R.styleable.GlowPadViewAlarm_alarmOuterRingDrawable),
				a.getDimension(R.styleable.GlowPadViewAlarm_alarmOuterRadius, 100 * dp),
				a.getDimension(R.styleable.GlowPadViewAlarm_alarmInnerRadius, 32 * dp),
				a.getDimension(R.styleable.GlowPadViewAlarm_alarmSnapMargin, 20 * dp),
				a.getBoolean(R.styleable.GlowPadViewAlarm_alarmAlwaysTrackFinger, false));
		a.recycle();
	}

	public void recyle() {
		recycle();
	}
}
