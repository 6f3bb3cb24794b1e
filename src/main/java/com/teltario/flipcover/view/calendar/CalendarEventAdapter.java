/*
 * Binds EventInfo items to calendar_event_item rows for a ListView. getView recycles row views and
 * keeps a Holder on each one, and the Holder looks up its child views lazily the first time they
 * are asked for. initView then sets times, title, date span and the alarm, repeat and countdown
 * icons from the item.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.clock.calls.DataUtils;

import java.util.List;
import java.util.Set;

public class CalendarEventAdapter extends ArrayAdapter<EventInfo> {
	private static final String TAG = CalendarEventAdapter.class.getName();
	private Context mContext;

	public CalendarEventAdapter(Context context, List<EventInfo> listC) {
		super(context, 0, listC);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.calendar_event_item, parent, false);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		initView(position, holder);
		return convertView;
	}

	void initView(final int position, final Holder holder) {
		EventInfo info = getItem(position);
		// The times are made visible again first because recycled rows may have hidden them for an
		// earlier item.
		holder.getStartTime().setVisibility(View.VISIBLE);
		holder.getEndTime().setVisibility(View.VISIBLE);
		// All-day events and events with a date span show no start or end time.
		if (info.allDay == 1 || !"".equals(info.eventDateSpan)) {
			holder.getStartTime().setVisibility(View.GONE);
			holder.getEndTime().setVisibility(View.GONE);
		} else {
			holder.getStartTime().setText(
					DataUtils.getDefalutFormartTime(mContext, info.begin));
			holder.getEndTime().setText(
					DataUtils.getDefalutFormartTime(mContext, info.end));
		}

		holder.getTitle().setText(info.title);
		if (!"".equals(info.eventDateSpan)) {
			holder.getDateSpan().setText(info.eventDateSpan);
		} else {
			holder.getDateSpan().setText("");
		}
		int vAlarm = info.hasAlarm == 1 ? View.VISIBLE : View.GONE;
		holder.getAlarm().setVisibility(vAlarm);

		// The repeat icon shows if either rdate or rrule is non-empty.
		int vRepeat = TextUtils.isEmpty(info.rdate)
				&& TextUtils.isEmpty(info.rrule) ? View.GONE : View.VISIBLE;
		holder.getRepeat().setVisibility(vRepeat);

		// The countdown set is fetched again for every row bound. An item matches when event_id,
		// begin, end and allDay joined by underscores equal an entry in the set. A null set hides
		// the icon.
		Set<String> countDowns = CalendarEventQuery
				.buildCountdownsFromCursor(mContext);
		if (countDowns != null) {
			int vCountDown = countDowns.contains(info.event_id + "_" + info.begin + "_"
					+ info.end + "_" + info.allDay)? View.VISIBLE
					: View.GONE;
			holder.getCountDown().setVisibility(vCountDown);
		} else {
			holder.getCountDown().setVisibility(View.GONE);
		}
	}

	/**
	 * Each getter finds its child view on first use and caches it, so a recycled row searches the
	 * tree only once per view.
	 */
	class Holder {
		private View v;
		private TextView mStartTime, mEndTime, mTitle, mDateSpan;
		private ImageView mAlarm, mCountDown, mRepeat;

		public Holder(View _v) {
			this.v = _v;
		}

		public TextView getStartTime() {
			if (mStartTime == null) {
				mStartTime = v.findViewById(R.id.start_time);
			}
			return mStartTime;
		}

		public TextView getEndTime() {
			if (mEndTime == null) {
				mEndTime = v.findViewById(R.id.end_time);
			}
			return mEndTime;
		}

		public TextView getDateSpan() {
			if (mDateSpan == null) {
				mDateSpan = v.findViewById(R.id.date_span);
			}
			return mDateSpan;
		}

		public TextView getTitle() {
			if (mTitle == null) {
				mTitle = v.findViewById(R.id.title);
			}
			return mTitle;
		}

		public ImageView getAlarm() {
			if (mAlarm == null) {
				mAlarm = v.findViewById(R.id.alarm);
			}
			return mAlarm;
		}

		public ImageView getRepeat() {
			if (mRepeat == null) {
				mRepeat = v.findViewById(R.id.repeat);
			}
			return mRepeat;
		}

		public ImageView getCountDown() {
			if (mCountDown == null) {
				mCountDown = v.findViewById(R.id.count_down);
			}
			return mCountDown;
		}
	}

}
