/*
 * Draws a month grid of six week rows, each with seven Sunday-first day cells, and marks the days
 * that have events. setYearMonth computes the month's shape, rebuilds every row, and posts a
 * runnable that asks CalendarEventQuery which days have events and then shows or hides each cell's
 * marker. Cells from the previous or next month are still created, so every row keeps seven equal
 * columns, but they stay invisible. Tapping a marked cell while the device is not locked pushes a
 * CalendarEventList for that day to the front through CoverMonitor.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.LockedMsg;

import java.util.Calendar;
import java.util.HashMap;

public class CalendarDayEvents extends LinearLayout {
	static final String TAG = CalendarDayEvents.class.getName();

	private static final LinearLayout.LayoutParams PARAMS_WEIGHT_1 = new LinearLayout.LayoutParams(
			0, LayoutParams.WRAP_CONTENT, 1.0f);
	private static final LinearLayout.LayoutParams PARAMS_WRAP_H = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private static final LinearLayout.LayoutParams PARAMS_WRAP_WH = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	/**
	 * These hold, in order, the days in the month, the first and last day's DAY_OF_WEEK (1 =
	 * Sunday), and the number of week rows. setYearMonth fills them from get() before any row is
	 * built.
	 */
	private int DAYS, FDAYW, LDAYW, WEEKS;
	private int mYear, mMonth, mCurrentCheckDay;
	private HashMap<String, Boolean> mMonthEvents = null;

	/**
	 * Runs after the grid is built and finds each current-month cell by its tag. The containsKey
	 * check comes first so that a missing key never unboxes a null Boolean. Cells belonging to
	 * other months are never looked up, so they never get a marker.
	 */
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mMonthEvents = getMonthEvents(mContext, mYear, mMonth);

			for (int day = 1; day <= DAYS; day++) {
				DayEvent tv = (DayEvent) findViewWithTag(buildTag(mYear,
						mMonth, day));
				if (tv != null) {
					final String key = CalendarEventQuery.getDateString(mYear,
							mMonth, day);
					tv.updateDayEvents(mMonthEvents.containsKey(key)
							&& mMonthEvents.get(key));
				}
			}
		}

	};

	public CalendarDayEvents(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public CalendarDayEvents(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarDayEvents(Context context) {
		this(context, null, 0);
	}

	/**
	 * The month is zero-based, as in Calendar.MONTH. All old rows are removed before rebuilding,
	 * so calling this again for another month leaves no stale cells behind.
	 */
	public void setYearMonth(int year, int month) {
		mYear = year;
		mMonth = month;
		final int[] configs = get(year, month);
		this.DAYS = configs[0];
		this.WEEKS = configs[1];
		this.FDAYW = configs[2];
		this.LDAYW = configs[3];
		removeAllViews();
		updateViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		mCurrentCheckDay = 0;
		removeCallbacks(mRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * Always adds six rows so the grid height is the same for every month. For example, a 31-day
	 * month starting on Wednesday has FDAYW 4, LDAYW 6 and WEEKS 5. Row 0 shows days 1 to 4 after
	 * three hidden cells. Rows 1 to 3 start at 8-4+1 = 5, 12 and 19. Row 4 starts at 26, shows 26
	 * to 31 and hides one cell. Row 5 is a fully invisible filler.
	 */
	private void updateViews() {
		int days = 1, day;
		View view;
		for (int i = 0; i < 6; i++) {
			if (i == 0) {
				view = newWeekView(days, FDAYW, 7);
			} else if (i == WEEKS - 1) {
				view = newWeekView(days - FDAYW + 1, 1, LDAYW);
			} else if (i >= WEEKS) {
				day = 7 - LDAYW + 1;
				view = newWeekView(day, 0, 0);
				view.setVisibility(View.INVISIBLE);
			} else {
				view = newWeekView(days - FDAYW + 1);
			}
			if (view != null) {
				addView(view, PARAMS_WRAP_H);
			}
			days += 7;
		}
		mCurrentCheckDay = 1;
		// Removing before posting keeps at most one lookup queued when months change quickly.
		removeCallbacks(mRunnable);
		post(mRunnable);
	}

	private View newWeekView(int dayOfWeek) {
		return newWeekView(dayOfWeek, 1, 7);
	}

	/**
	 * dayOfWeek is the date shown in the first counted column, and columns firstDayWeek to
	 * lastDayWeek hold current-month dates dayOfWeek, dayOfWeek+1, and so on. Leading cells are
	 * filled only when dayOfWeek is 1, which happens in the first row. In that case they count
	 * back from the previous month's length; for example, with a 30-day previous month and
	 * firstDayWeek 4, columns 1 to 3 get 28, 29 and 30.
	 */
	private View newWeekView(int dayOfWeek, int firstDayWeek, int lastDayWeek) {
		final LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		view.setDividerDrawable(getResources().getDrawable(
				R.drawable.item_divider));
		View tv;
		int day;
		for (int i = 1; i <= 7; i++) {
			if (i < firstDayWeek && dayOfWeek == 1) {
				final int lastMonthDays = mMonth == 0 ? getMonthDays(
						mYear - 1, 11) : getMonthDays(mYear, mMonth - 1);
				day = (lastMonthDays - (firstDayWeek - i) + 1);
				tv = newDayView(i, mYear, mMonth - 1, day);
				tv.setVisibility(View.INVISIBLE);
			} else if (i > lastDayWeek) {
				day = (i - lastDayWeek);
				if (mMonth == 11) {
					tv = newDayView(i, mYear + 1, 0, day);
				} else {
					tv = newDayView(i, mYear, mMonth + 1, day);
				}
				tv.setVisibility(View.INVISIBLE);
			} else {
				tv = newDayView(i, dayOfWeek + i - firstDayWeek);
			}
			view.addView(tv, PARAMS_WEIGHT_1);
		}
		return view;
	}

	private View newDayView(int weekDay, int day) {
		return newDayView(weekDay, mYear, mMonth, day);
	}

	private View newDayView(int weekDay, int year, int month, int day) {
		final DayEvent tv = new DayEvent(getContext());
		tv.setDayTime(weekDay, year, month, day);
		tv.setTag(buildTag(year, month, day));
		return tv;
	}

	/**
	 * Tags use the zero-based month, so the runnable must build the same string to find a cell.
	 */
	private String buildTag(int year, int month, int day) {
		return year + "-" + month + "-" + day;
	}

	/**
	 * Returns {days in month, week rows, first day's DAY_OF_WEEK, last day's DAY_OF_WEEK}. DATE is
	 * set to 1 before any get, so the current day of month cannot push the month over.
	 * WEEK_OF_MONTH counts Sunday-first weeks, as the columns do, whatever the locale.
	 */
	private static final int[] get(int year, int month) {
		final Calendar time = Calendar.getInstance();
		time.setFirstDayOfWeek(Calendar.SUNDAY);
		time.setMinimalDaysInFirstWeek(1);
		time.set(Calendar.YEAR, year);
		time.set(Calendar.MONTH, month);
		time.set(Calendar.DATE, 1);
		final int dayOfFirst = time.get(Calendar.DAY_OF_WEEK);
		final int daysMonth = time
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		time.set(Calendar.DATE, daysMonth);
		final int weeks = time.get(Calendar.WEEK_OF_MONTH);
		final int dayOfLast = time.get(Calendar.DAY_OF_WEEK);

		return new int[] { daysMonth, weeks, dayOfFirst, dayOfLast };
	}

	/**
	 * DATE is set to 1 first so the current day of the month cannot roll the date into a later
	 * month before the maximum is read.
	 */
	private static final int getMonthDays(int year, int month) {
		final Calendar time = Calendar.getInstance();
		time.set(Calendar.YEAR, year);
		time.set(Calendar.MONTH, month);
		time.set(Calendar.DATE, 1);
		return time.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * month is zero-based here too, matching Calendar.MONTH.
	 */
	private static final boolean isCurrentDay(int year, int month, int day) {
		final Calendar current = Calendar.getInstance();
		current.setTimeInMillis(System.currentTimeMillis());
		return year == current.get(Calendar.YEAR)
				&& month == current.get(Calendar.MONTH)
				&& day == current.get(Calendar.DATE);
	}

	private static final HashMap<String, Boolean> getMonthEvents(
			Context context, int year, int month) {
		return CalendarEventQuery.haveEventAllMonth(context, year, month);
	}

	/**
	 * A single day cell that stacks the date number over an event marker. The marker starts
	 * invisible until updateDayEvents reports events for that day.
	 */
	class DayEvent extends LinearLayout implements View.OnClickListener {
		private int mYear, mMonth, mDay, mDayIndexWeek;
		private TextView mDayText;
		private ImageView mDayEvents;

		public DayEvent(Context context) {
			this(context, null, 0);
		}

		public DayEvent(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);

			int padding = getResources()
					.getDimensionPixelSize(R.dimen.space_day);

			setPadding(0, padding, 0, padding);
			setOnClickListener(this);

			mDayText = new TextView(context);
			mDayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mDayText.setGravity(Gravity.CENTER);
			final int wh = getResources().getDimensionPixelSize(
					R.dimen.day_width);
			// The text box is a square twice the day_width dimension on each side.
			mDayText.setWidth(wh << 1);
			mDayText.setHeight(wh << 1);

			addView(mDayText, PARAMS_WRAP_WH);

			mDayEvents = new ImageView(context);
			mDayEvents.setImageResource(R.drawable.day_event_point);
			mDayEvents.setVisibility(View.INVISIBLE);

			addView(mDayEvents, PARAMS_WRAP_WH);

		}

		@Override
		public void onClick(View v) {
			// Only cells whose marker is showing react to a tap. setDate is called before the list
			// is added, because the list loads its data when it is attached.
			if (mDayEvents.getVisibility() == View.VISIBLE
					&& !LockedMsg.isLocked(getContext())) {
				final CalendarEventList view = (CalendarEventList) LayoutInflater
						.from(mContext).inflate(R.layout.calendar_day_list,
								null);
				view.setDate(mYear, mMonth, mDay);
				CoverMonitor.instance(mContext).addViewToFront(view);
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		/**
		 * index is the column, 1 to 7. Because columns are Sunday-first, it equals Calendar.SUNDAY
		 * or Calendar.SATURDAY exactly for the weekend columns, which get a different color and a
		 * different today background.
		 */
		public void setDayTime(int index, int year, int month, int day) {
			mDayIndexWeek = index;
			mYear = year;
			mMonth = month;
			mDay = day;

			mDayText.setText(String.valueOf(day));
			final boolean isCurrentDay = isCurrentDay(year, month, day);
			if (index == Calendar.SUNDAY || index == Calendar.SATURDAY) {
				mDayText.setTextColor(getResources().getColor(
						R.color.calendar_weekday));
				if (isCurrentDay) {
					mDayText.setBackgroundResource(R.drawable.calendar_weekend);
				}
			} else {
				mDayText.setTextColor(getResources().getColor(R.color.white));
				if (isCurrentDay) {
					mDayText.setBackgroundResource(R.drawable.calendar_today);
				}
			}
		}

		public void updateDayEvents(boolean hasEvents) {
			if (mDayEvents != null) {
				mDayEvents.setVisibility(hasEvents ? View.VISIBLE
						: View.INVISIBLE);
			}
		}
	}
}
