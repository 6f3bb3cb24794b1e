/*
 * Describes one cover pager page for a single entry, either a call notice or a timed event.
 * instantiate inflates the layout and picks the mode from mType: "0" and "1" show an incoming or
 * missed call icon with a title formatted from mName, and any other value shows mTime instead. The
 * content text can be scrolled.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.pager.CoverInfo;

public class CalendarEventInfo extends CoverInfo {
	static final String TAG = CalendarEventInfo.class.getName();
	private String mViewContent;
	private int mSourceId;
	private int mTitleid;

	public CalendarEventInfo() {
		super(null);
	}

	public int layout = R.layout.calendar_event;
	public String mTime;
	public String mContent;
	public String mType;
	public String mName;
	public int mallDay;

	@Override
	public View instantiate(Context context) {
		View v = null;
		if (layout > 0) {
			v = LayoutInflater.from(context).inflate(layout, null);
			v.setTag(tag);
			mViewContent = mContent;
			TextView fvTime = v.findViewById(R.id.time);
			ImageView imgPic = v.findViewById(R.id.pic);
			// mType is compared against the constants, so a null type falls into the event branch.
			if ("0".equals(mType) || "1".equals(mType)) {
				if (imgPic != null) {
					mSourceId = mType.equals("0") ? R.drawable.call_in
							: R.drawable.missed;
					imgPic.setBackgroundResource(mSourceId);
					mTitleid = mType.equals("0") ? R.string.calllog_in_title
							: R.string.calllog_missed_title;
					mViewContent = context.getString(mTitleid, mName);
				}
				imgPic.setVisibility(View.VISIBLE);
				fvTime.setVisibility(View.GONE);
			} else {
				// For all-day entries, mTime itself is overwritten with the localized all-day
				// string, so the original time text is lost after the first instantiate.
				if (mallDay == 1) {
					mTime = context.getString(R.string.allday);
				}
				fvTime.setText(mTime);
				imgPic.setVisibility(View.GONE);
				fvTime.setVisibility(View.VISIBLE);
			}

			TextView fvContent = v.findViewById(R.id.content);
			if (fvContent != null) {
				fvContent.setMovementMethod(ScrollingMovementMethod
						.getInstance());
				fvContent.setText(mViewContent);
			}
		}
		return v;
	}
}
