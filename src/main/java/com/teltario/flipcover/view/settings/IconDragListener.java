/*
 * Handles drops on notification slots, swapping the dropped-on slot with the one the long-click
 * recorded as pressed.
 */
package com.teltario.flipcover.view.settings;

import android.view.DragEvent;
import android.view.View;

/**
 * A slot dropped onto another slot swaps the two.
 */
class IconDragListener implements View.OnDragListener {

    private final CustomizedNotificationActivity activity;

    IconDragListener(final CustomizedNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP && v.getId() != activity.pressedImageId) {
            activity.swapIcons(v.getId(), activity.pressedImageId);
        }
        // Returning true for every event, including the drag start, keeps the view receiving the
        // drop.
        return true;
    }
}
