package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reminder panel's glow pad; it is styled like the alarm's.
 */
public class GlowPadViewCalendar extends GlowPadViewAlarm {

	public GlowPadViewCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
