/*
 * Shows the call log in a list. It reloads entries from CallsContent when the view is attached,
 * and again on each change notice while attached. The entries are grouped and handed to a
 * CallsListAdapter. onFinishInflate binds that adapter to the list, onDetachedFromWindow drops it,
 * and onAttachedToWindow recreates it before reloading, so mAdapter is null only from a detach
 * until the next attach.
 */
package com.teltario.flipcover.view.clock.calls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.clock.MessageLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CallsView extends MessageLinearLayout {

	private final String TAG = CallsView.class.getName();

	private ListView mlvCalls;

	/**
	 * This is built in the field initializer, which runs after the superclass constructor, so
	 * getContext() is already set.
	 */
	private CallsListAdapter mAdapter = new CallsListAdapter(getContext(),
			new ArrayList<CallsInfo>());

	public CallsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CallsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CallsView(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mlvCalls = findViewById(R.id.lv_pie_calls);

		mlvCalls.setAdapter(mAdapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A detach drops the adapter, so a view attached again sets a new one on the list.
		if (mAdapter == null) {
			mAdapter = new CallsListAdapter(getContext(), new ArrayList<CallsInfo>());
			mlvCalls.setAdapter(mAdapter);
		}
		getData();
	}

	@Override
	protected void onDetachedFromWindow() {
		mAdapter = null;
		super.onDetachedFromWindow();
	}

	void getData() {

		// ArrayAdapter.clear notifies by default, so an empty result still empties the list on
		// screen.
		mAdapter.clear();
		List<CallsInfo> listC = setData();
		if (listC != null && listC.size() > 0) {
			mAdapter.addAll(listC);
			mAdapter.notifyDataSetChanged();
		}
	}

	private List<CallsInfo> setData() {
		List<CallsInfo> ret = new ArrayList<CallsInfo>();
		List<CallsInfo> list = CallsContent.getCallsInfo(getContext());
		int replyFromCall = SimUtils.getReplyFromCall(getContext());

		if (null != list && list.size() > 0) {
			// Unless the reply setting is 1, numbers logged under two different SIM values are
			// flagged. CallInfoTemp matches on number only, so with the entries A on sim0, B on
			// sim0 and A on sim1, the third entry finds the first and both get
			// setHas2SimCall(true).
			if (1 != replyFromCall) {// Other Behavior
				// Mark numbers that were called from both SIM cards
				List<CallInfoTemp> listKey = new ArrayList<CallInfoTemp>();
				for (int i = 0; i < list.size(); i++) {
					CallInfoTemp ct = new CallInfoTemp();
					ct.number = list.get(i).getNumber();
					ct.simIndex = list.get(i).getSimIndex();
					ct.index = i;
					int indexT = listKey.indexOf(ct);
					if (indexT == -1) {
						listKey.add(ct);
					} else {
						if (listKey.get(indexT).simIndex != ct.simIndex) {
							list.get(listKey.get(indexT).index)
									.setHas2SimCall(true);
							list.get(i).setHas2SimCall(true);
						}
					}
				}
			} else if (1 == replyFromCall) {
				Log.d(TAG, "" + SimUtils.isHave2Sim(mContext));
				// With the setting at 1 and fewer than two ready SIMs, every entry's SIM value is
				// set to 0.
				if (!SimUtils.isHave2Sim(mContext)) {
					for (CallsInfo info : list) {
						info.setSimIndex(0);
					}
				}
			}

			// Entries that CallsInfo.equals treats as equal collapse onto the first one kept,
			// whose count rises once per match, so first-seen order is kept.
			for (CallsInfo c : list) {

				int index = ret.indexOf(c);

				if (-1 == index) {
					c.count++;
					ret.add(c);
				} else {
					CallsInfo ci = ret.get(index);
					ci.count++;
				}
			}
		}

		return ret;
	}

	@Override
	protected void onChange(boolean selfChange) {
		// A change that arrives after detach is left to the reload on the next attach.
		if (mAdapter != null) {
			getData();
		}
	};

	class CallInfoTemp {

		public String number;
		public int simIndex;
		public int index;

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			// Numbers are compared through toString, so a null number equals an empty one.
			return o.toString().equals(this.toString());
		}

		@Override
		public String toString() {
			return number != null ? number : "";
		}

	}

}
