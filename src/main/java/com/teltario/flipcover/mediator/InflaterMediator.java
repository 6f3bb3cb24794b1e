package com.teltario.flipcover.mediator;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.teltario.flipcover.R;

/**
 * Readies layout inflation of the cover before its first show: the cover layout is inflated once,
 * unattached, so its classes and resources are already loaded when the cover first closes.
 */
public class InflaterMediator {

    public static void initInflater(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cover_host_view, new FrameLayout(context), false);
    }
}
