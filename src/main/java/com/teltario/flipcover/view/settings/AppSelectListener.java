/*
 * Handles taps in CustomizeSelectAppActivity's list. For an installed app, the package name is
 * looked up from its title and stored under the activity's preferenceKey; the activity then
 * returns RESULT_OK and closes.
 */
package com.teltario.flipcover.view.settings;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.clock.notification.AppIconResolver;

/**
 * Tapping an installed app stores its package under the slot's key and closes the picker.
 */
class AppSelectListener implements AdapterView.OnItemClickListener {

    private final CustomizeSelectAppActivity activity;

    AppSelectListener(final CustomizeSelectAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final AppItem item = activity.adapter.getItem(position);
        // Rows for apps that are not installed ignore the tap and leave the picker open.
        if (!item.isInstalled()) {
            return;
        }
        Preferences.putString(activity.mContext, activity.preferenceKey,
                AppIconResolver.findPackageName(activity.mContext, item.getTitle()));
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
