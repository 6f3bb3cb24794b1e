/*
 * Calendar page that shows a month header, Sunday-first weekday labels and a CalendarDayEvents
 * grid, with arrows to step between months. Header and clock views are found in onFinishInflate,
 * and the rest are found in onAttachedToWindow. mCurrentCalendar is the shared state: every change
 * to it goes through setCurrentCalendar, which updates the header text and rebuilds the grid. When
 * the clock reports a new day, the page jumps back to the current month.
 */
package com.teltario.flipcover.view.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltario.flipcover.R;

import java.util.Calendar;

public class CalendarDays extends LinearLayout implements View.OnClickListener,
		ViewSwitcher.ViewFactory {
	private static final String TAG = CalendarDays.class.getName();

	private TextClock mTc;
	private TextSwitcher mTextSwitcher;
	private TextView mSunday, mMonday, mTuesday, mWednesday, mThursday,
			mFriday, mSaturday;
	private CalendarDayEvents mCalendarDayEvents;
	/**
	 * Resets the calendar to now, so a day change also leaves any month the user browsed to.
	 */
	public TextClock.onDayChangedListener DayChangedListener = new TextClock.onDayChangedListener() {

		@Override
		public void onDayChanged() {
			mCurrentCalendar.setTimeInMillis(System.currentTimeMillis());
			setCurrentCalendar(mCurrentCalendar);
		}
	};
	private Calendar mCurrentCalendar = Calendar.getInstance();

	public CalendarDays(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarDays(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarDays(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTextSwitcher = findViewById(R.id.time_format);
		mCalendarDayEvents = findViewById(R.id.events);
		findViewById(R.id.cal_left_arrow).setOnClickListener(this);
		findViewById(R.id.cal_right_arrow).setOnClickListener(this);
		mTextSwitcher.setFactory(this);
		mCurrentCalendar.setTimeInMillis(System.currentTimeMillis());
		setCurrentCalendar(mCurrentCalendar);
		mSunday.setText(DateUtils.getDayOfWeekString(Calendar.SUNDAY,
				DateUtils.LENGTH_SHORTEST));
		mMonday.setText(DateUtils.getDayOfWeekString(Calendar.MONDAY,
				DateUtils.LENGTH_SHORTEST));
		mTuesday.setText(DateUtils.getDayOfWeekString(Calendar.TUESDAY,
				DateUtils.LENGTH_SHORTEST));
		mWednesday.setText(DateUtils.getDayOfWeekString(Calendar.WEDNESDAY,
				DateUtils.LENGTH_SHORTEST));
		mThursday.setText(DateUtils.getDayOfWeekString(Calendar.THURSDAY,
				DateUtils.LENGTH_SHORTEST));
		mFriday.setText(DateUtils.getDayOfWeekString(Calendar.FRIDAY,
				DateUtils.LENGTH_SHORTEST));
		mSaturday.setText(DateUtils.getDayOfWeekString(Calendar.SATURDAY,
				DateUtils.LENGTH_SHORTEST));
		mTc.setonDayChanged(DayChangedListener);
	}

	/**
	 * The header uses the short month name and four-digit year, such as "Mar 2024". The grid gets
	 * the zero-based month.
	 */
	void setCurrentCalendar(Calendar calendar) {
		mTextSwitcher.setText(DateFormat.format("MMM yyyy", calendar));
		mCalendarDayEvents.setYearMonth(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSunday = findViewById(R.id.sunday);
		mMonday = findViewById(R.id.monday);
		mTuesday = findViewById(R.id.tuesday);
		mWednesday = findViewById(R.id.wednesday);
		mThursday = findViewById(R.id.thursday);
		mFriday = findViewById(R.id.friday);
		mSaturday = findViewById(R.id.saturday);
		mTc = findViewById(R.id.day);
	}

	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		int year = mCurrentCalendar.get(Calendar.YEAR);
		int month = mCurrentCalendar.get(Calendar.MONTH);
		switch (vId) {
		case R.id.cal_left_arrow:
			if (month == Calendar.JANUARY) {
				year = year - 1;
				month = Calendar.DECEMBER;
			} else {
				--month;
			}
			break;

		case R.id.cal_right_arrow:
			if (month == Calendar.DECEMBER) {
				year = year + 1;
				month = Calendar.JANUARY;
			} else {
				++month;
			}
			break;
		default:
			break;
		}
		// DATE goes to 1 before the month changes. Otherwise a lenient calendar on 31 January set
		// to February would roll over into March.
		mCurrentCalendar.set(Calendar.DATE, 1);
		mCurrentCalendar.set(Calendar.YEAR, year);
		mCurrentCalendar.set(Calendar.MONTH, month);
		setCurrentCalendar(mCurrentCalendar);
	}

	@Override
	@SuppressLint("InflateParams")
	public View makeView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.time_format,
				null);
	}
}
