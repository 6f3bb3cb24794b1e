/*
 * Extends the app's TextClock so that, after each time update, a change in the displayed text
 * since the previous update is reported to an onDayChangedListener; CalendarView supplies a
 * listener of this type.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.util.AttributeSet;

public class TextClock extends com.teltario.flipcover.view.clock.TextClock{
    public static final String TAG = TextClock.class.getName();
	/**
	 * Text seen at the last update; null until the first one, so the first update records it
	 * without notifying.
	 */
	public String mDay = null;
	public onDayChangedListener DayChangedListener;

	public TextClock(Context context) {
        this(context,null);
    }

    public TextClock(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public TextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	protected void onTimeChanged()
	{
		super.onTimeChanged();
		// Notifies only when the shown text differs from the one last seen, that is on a new day.
		String day = getText().toString();
		if(mDay != null && !day.equals(mDay))
		{
			if (DayChangedListener != null)
			{
				DayChangedListener.onDayChanged();
			}
		}
		mDay = day;
	}
	
	public void setonDayChanged(onDayChangedListener listener)
	{
		DayChangedListener = listener;
	}
	
	public interface onDayChangedListener {
		
		public void onDayChanged();
		
	}
}
