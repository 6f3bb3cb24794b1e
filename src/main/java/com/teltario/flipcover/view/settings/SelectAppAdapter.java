/*
 * Adapter that shows AppItems as rows, each with a checkbox carrying the app's icon and title.
 * getView reuses recycled rows through a ViewHolder stored as the row's tag, binds the item's
 * state, and records the row position on the checkbox. One shared click listener reads that
 * position back, sets the item's status to 1 or 0, and writes the status to the database under the
 * item's key through SettingCommonUtil.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

import java.util.List;

class SelectAppAdapter extends BaseAdapter {

    /**
     * Held by reference, so status changes made on click are visible to whoever passed the list
     * in.
     */
    private List<AppItem> mList = null;
    private Context mContext = null;
    private LayoutInflater mInflater;
    private SettingCommonUtil mSettingCommonUtil = null;

    public SelectAppAdapter(List<AppItem> list, Context context) {
        mList = list;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSettingCommonUtil= SettingCommonUtil.getInstance(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i("getView", "position:" + position);
        // Only new rows are inflated; a recycled row already carries the ViewHolder that
        // createView attached.
        if (convertView == null) {
            convertView = createView();
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        AppItem appItem = mList.get(position);
        holder.cb.setCompoundDrawablesWithIntrinsicBounds(
                mContext.getResources().getDrawable(appItem.getDrawableResId()), null, null, null);
        holder.cb.setCompoundDrawablePadding((int) mContext.getResources().getDimension(
                R.dimen.select_app_icon_padding));
        holder.cb.setEnabled(appItem.isCheckBoxEnabled());
        holder.cb.setText(appItem.getTitleResId());
        // Only a status of 1 shows as checked; any other value shows unchecked.
        holder.cb.setChecked(appItem.getStatus() == 1);
        // The position is rewritten on every bind because a recycled checkbox still carries the
        // position of its previous row.
        holder.cb.setTag(R.id.select_app_cover_enable_checkbox, position);
        holder.cb.setOnClickListener(mOnClickListener);

        return convertView;
    }

    static class ViewHolder {
        CheckBox cb;
        ImageView dragImage;
        View rootView;
    }

    private View createView() {
        View convertView = mInflater.inflate(R.layout.select_app_item, null);

        ViewHolder holder = new ViewHolder();

        holder.cb = convertView
                .findViewById(R.id.select_app_cover_enable_checkbox);
        holder.dragImage = convertView.findViewById(R.id.select_app_indentify_view);
        holder.rootView = convertView.findViewById(R.id.select_app_item_root);
        convertView.setTag(holder);

        return convertView;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The click has already toggled the checkbox, so isChecked is the new state. Any
                // failure here, such as a missing tag, is printed and leaves the item and the
                // database unchanged.
                int position = (Integer) v.getTag(R.id.select_app_cover_enable_checkbox);
                Log.i("mOnClickListener", "position:" + position);
                mList.get(position).setStatus(((CheckBox) v).isChecked() ? 1 : 0);
                // Persists the same 0 or 1 just set on the item, under that item's own key.
                mSettingCommonUtil.setKeyValueIntoDB(mList.get(position).getStatusKeyStr(),
                        mList.get(position).getStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
