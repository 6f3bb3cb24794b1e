/*
 * Renders each CallsInfo as a SIM row showing the slot name, operator and line number. getView
 * inflates item_sims only when no view is recycled and keeps a Holder in the view's tag. initView
 * maps the entry's SIM value to slot 0 or 1 through SimUtils.getSimIndex and fills the two text
 * views from SimUtils lookups.
 */
package com.teltario.flipcover.view.clock.calls;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

import java.util.List;

public class SimsListAdapter extends ArrayAdapter<CallsInfo> {

	private static final String TAG = SimsListAdapter.class.getName();
	/**
	 * This is set after the superclass constructor has stored the context, so it is not null.
	 */
	private Context mContext = getContext();

	public SimsListAdapter(Context context, List<CallsInfo> listC) {
		super(context, 0, listC);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_sims, parent, false);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		initView(position, holder);
		return convertView;
	}

	void initView(int position, Holder holder) {

		CallsInfo info = getItem(position);
		
		Log.d(TAG, "simIndex:"+info.simIndex);
		
		int simIndex = SimUtils.getSimIndex(mContext, info.simIndex);
		String phoneNumber = getPhoneNumber(simIndex);
		String slotName = getSlotName(simIndex);
		String operatorName = getOperatorName(simIndex);
		// An empty number or operator is replaced by a localized unknown string, and a value that
		// matches no slot gives index -1, whose slot name is empty.
		if(TextUtils.isEmpty(phoneNumber)){
			phoneNumber = mContext.getString(R.string.phone_trun_flip_detail_unknown_number);
		}
		if(TextUtils.isEmpty(operatorName)){
			operatorName = mContext.getString(R.string.unknown);
		}
		holder.getNameView().setText(slotName + "(" + operatorName + ")");
		holder.getNumberView().setText(phoneNumber);

	}

	String getSlotName(int simIndex) {
		return SimUtils.getSlotNameSubscription(mContext, simIndex);
	}

	String getOperatorName(int simIndex) {
		return SimUtils.getOperatorNameBySimIndex(mContext, simIndex);
	}

	String getPhoneNumber(int simIndex) {

		return SimUtils.getLineNumberBySimIndex(mContext, simIndex);

		
	}

	class Holder {

		private View view;
		private TextView mName;
		private TextView mNumber;

		/**
		 * Text views are looked up on first use and cached, so each row view searches its tree at
		 * most once per text view.
		 */
		public Holder(View view) {
			this.view = view;
		}

		public TextView getNameView() {
			if (mName == null) {
				mName = view.findViewById(R.id.tv_sim_name);
			}
			return mName;
		}

		public TextView getNumberView() {
			if (mNumber == null) {
				mNumber = view.findViewById(R.id.tv_sim_number);
			}
			return mNumber;
		}
	}
}
