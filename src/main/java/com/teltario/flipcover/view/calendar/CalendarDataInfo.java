/*
 * Describes one calendar page for the cover pager. instantiate inflates the calendar layout, tags
 * the root view with the inherited tag, and passes the stored day-change listener to the clock
 * view inside it.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.pager.CoverInfo;

public class CalendarDataInfo extends CoverInfo {
	static final String TAG = CalendarDataInfo.class.getName();
	public int layout = R.layout.calendar_layout;
	public String mDate;
	public String mWeekDay;
	public String mDay;
	public String mMonthYear;
	public TextClock.onDayChangedListener DayChangedListener;

	public CalendarDataInfo() {
		super(null);
	}

	@Override
	public View instantiate(Context context) {
		View v = null;
		if (layout > 0) {
			v = LayoutInflater.from(context).inflate(layout, null);
			v.setTag(tag);

			// The listener is read only at this point, so setonDayChangedListener must be called
			// before instantiate for it to reach the clock. A null listener is passed through as
			// is.
			TextClock fc = v.findViewById(R.id.calendarclock);
			
			if (fc != null) {
				fc.setonDayChanged(DayChangedListener);
			}
			TextClock date = v.findViewById(R.id.date);
			TextClock wday = v.findViewById(R.id.weekday);
		}
		return v;
	}

	public void setonDayChangedListener(
			TextClock.onDayChangedListener DayChangedListener) {
		this.DayChangedListener = DayChangedListener;
	}
}
