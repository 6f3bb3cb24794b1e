package com.teltario.flipcover.view.settings;

import android.content.ClipData;
import android.view.View;

/**
 * Long-press on a slot: remembers it as the pressed slot and starts dragging it.
 */
class IconLongClickListener implements View.OnLongClickListener {

    private final CustomizedNotificationActivity activity;

    IconLongClickListener(final CustomizedNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(final View v) {
        activity.pressedImageId = v.getId();
        v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
        return true;
    }
}
