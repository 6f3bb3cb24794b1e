/*
 * Adapts a list of AppItems to rows of the customize_selectapp_item layout for the slot app
 * picker.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.flipcover2.R;

import java.util.List;

/**
 * One row per slot app: icon and name, greyed out with a "not installed" note when missing.
 */
class CustomizeAppAdapter extends ArrayAdapter<AppItem> {

    CustomizeAppAdapter(final Context context, final List<AppItem> items) {
        // The resource passed is 0 because getView inflates the row layout itself.
        super(context, 0, items);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null) {
            // Rows are reused when the list passes one back, so every field below is set again for
            // each position.
            view = LayoutInflater.from(getContext()).inflate(R.layout.customize_selectapp_item,
                    parent, false);
        }
        final AppItem item = getItem(position);
        final TextView name = view.findViewById(R.id.customize_app_name);
        name.setText(item.getTitle());
        name.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableResId(), 0, 0, 0);
        name.setEnabled(item.isInstalled());
        // Both visibilities are set because a reused row may still show the note from an app it
        // displayed before.
        view.findViewById(R.id.customize_app_state).setVisibility(
                item.isInstalled() ? View.GONE : View.VISIBLE);
        return view;
    }
}
