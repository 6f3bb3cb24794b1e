/*
 * Adjusts a child view's size and margins inside its parent and derives cover geometry from
 * margins. Each margin comes from shared preferences when stored there and otherwise from a device
 * default. exactHeight subtracts the left and right margins from the shorter display side.
 */
package com.teltario.flipcover.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover.mediator.InterfaceMediator;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover2.R;

public final class ViewUtil {

    /**
     * Passing width 0 keeps the current width.
     */
    public static final void updateViewLayoutParams(ViewGroup parentView, View subView, int height) {
        updateViewLayoutParams(parentView, subView, 0, height);
    }
    
    public static final void updateViewLayoutParams(ViewGroup parentView, View subView, int width, int height) {
        if (parentView == null || subView == null) {
            return;
        }
        // Edits the child's existing params in place and hands them back to the parent. Only
        // positive values replace a dimension, so 0 or negative values such as MATCH_PARENT and
        // WRAP_CONTENT keep the current one.
        ViewGroup.LayoutParams oldParams = subView.getLayoutParams();
        if (width > 0) {
            oldParams.width = width;
        }
        if (height > 0) {
            oldParams.height = height;
        }
        parentView.updateViewLayout(subView, oldParams);
    }

    public static final void updateViewLayoutMargins(ViewGroup parentView, View subView,
            int left, int top, int right) {
        if (parentView == null || subView == null) {
            return;
        }
        // The child's params must be margin params or this cast throws ClassCastException. The
        // bottom margin is always reset to 0.
        ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) subView.getLayoutParams();
        oldParams.setMargins(left, top, right, 0);
        parentView.updateViewLayout(subView, oldParams);
    }

    public static final int coverLeft(Context context) {
        return Preferences.getInt(context, "KEY_MARGIN_LEFT",
                InterfaceMediator.DeviceProperties.getDeviceDimens(context, "default_margin_left"));
    }

    public static final int coverTop(Context context) {
        return Preferences.getInt(context, "KEY_MARGIN_TOP",
                InterfaceMediator.DeviceProperties.getDeviceDimens(context, "default_margin_top"));
    }

    public static final int coverRight(Context context) {
        return Preferences.getInt(context, "KEY_MARGIN_RIGHT",
                InterfaceMediator.DeviceProperties.getDeviceDimens(context, "default_margin_right"));
    }
    
    public static final int exactHeight(Context context) {
        Resources res = context.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        int height = res.getDisplayMetrics().heightPixels;
        int left = coverLeft(context);
        int right = coverRight(context);
        // Uses the shorter side whatever the orientation. For example, a 1080x1920 display with
        // left 40 and right 40 returns 1080 - 40 - 40 = 1000.
        if (width < height) {
            return width - left - right;
        } else {
            return height - left - right;
        }
    }
}
