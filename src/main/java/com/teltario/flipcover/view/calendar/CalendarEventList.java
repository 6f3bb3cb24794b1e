/*
 * Full-screen list of one day's calendar events, pushed to the front by a tapped day cell and
 * removed by its back button. setDate must run before the view is attached, because
 * onAttachedToWindow loads that day's events through CalendarEventQuery into the adapter. While
 * attached, the view listens to CoverMonitor so that it shows or hides the list on each screen-on,
 * depending on whether the keyguard is securely locked.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.LockedMsg;
import com.teltario.flipcover.view.clock.calls.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventList extends LinearLayout implements
		View.OnClickListener {
	public static final String TAG = CalendarEventList.class.getName();
	private Context mContext;
	private ListView mList;
	private CalendarEventAdapter mAdapter;
	private ImageView mBack;
	private TextView mLocked, mTitle;
	private int mDay;
	private int mMonth;
	private int mYear;

	private final MonitorCallback mCall = new MonitorCallback() {

		@Override
		public void onScreenTurnedOn() {
			setLocked();
		}
	};

	public CalendarEventList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarEventList(Context context) {
		this(context, null, 0);
	}

	/**
	 * Only this constructor creates the adapter that onFinishInflate binds to the list.
	 */
	public CalendarEventList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = getContext();
		mAdapter = new CalendarEventAdapter(mContext,
				new ArrayList<EventInfo>());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getData();
		setLocked();
		// The callback is registered only while the view is attached and removed in
		// onDetachedFromWindow.
		CoverMonitor.instance(getContext()).registerCallback(mCall);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		CoverMonitor.instance(getContext()).removeCallback(mCall);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mList = findViewById(R.id.list);
		mList.setAdapter(mAdapter);
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mLocked = findViewById(R.id.locked);
		mTitle = findViewById(R.id.title);
	}

	/**
	 * The adapter is cleared first, so a day with no events shows an empty list. The query range
	 * runs from hour 0 to hour 23 of the set date, both built by DataUtils.getDateTime.
	 */
	private void getData() {
		mAdapter.clear();
		List<EventInfo> listE;
		final long starttime = DataUtils.getDateTime(mYear, mMonth, mDay, 0,
				false);
		final long endtime = DataUtils.getDateTime(mYear, mMonth, mDay, 23,
				true);
		listE = CalendarEventQuery.query(mContext, starttime, endtime);
		if (listE != null && listE.size() > 0) {
			mAdapter.addAll(listE);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		removeView();
	}

	private void removeView() {
		CoverMonitor.instance(getContext()).removeViewToFront(this);
	}

	public void setDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	/**
	 * A secure keyguard hides both the title and the list and shows only the locked message.
	 */
	private void setLocked() {
		if (LockedMsg.isKeyguardSecureLocked(getContext())) {
			mLocked.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
		} else {
			mLocked.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.VISIBLE);
		}
	}
}
