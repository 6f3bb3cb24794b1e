package com.teltario.flipcover.view.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltario.flipcover2.R;

import java.util.Calendar;

/**
 * A TextView showing the current time or date in the 12- or 24-hour pattern of its attributes.
 * While attached it re-formats on every time tick, time set and time-zone change through the
 * overridable onTimeChanged().
 */
public class TextClock extends TextView {

	private final CharSequence mFormat12;
	private final CharSequence mFormat24;
	private Calendar mTime;

	public TextClock(Context context) {
		this(context, null);
	}

	public TextClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextClock(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextClock, defStyleAttr, 0);
		CharSequence f12 = a.getText(0);
		CharSequence f24 = a.getText(1);
		a.recycle();
		mFormat12 = f12 != null ? f12 : "h:mm a";
		mFormat24 = f24 != null ? f24 : "H:mm";
		onTimeChanged();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				mTime = null;
			}
			onTimeChanged();
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(mReceiver, filter, null, getHandler());
		onTimeChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(mReceiver);
	}

	/**
	 * Sets the text to the current time in the pattern that fits the 12/24-hour setting.
	 */
	protected void onTimeChanged() {
		if (mTime == null) {
			mTime = Calendar.getInstance();
		}
		mTime.setTimeInMillis(System.currentTimeMillis());
		setText(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? mFormat24 : mFormat12, mTime));
	}
}
