/*
 * Page that inflates the layout resource in layout and tags the view with the page tag; a layout
 * of 0 or less yields null, which instantiate returns as no page.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class AppView extends AppBase {

    public AppView() {
        this(null, 0);
    }

    public AppView(String _tag) {
        this(_tag, 0);
    }

    public AppView(String _tag, int _match) {
        super(_tag, _match);
        // 0 marks a plain layout page; AppWidget uses 1.
        type = 0;
    }

    public int layout;

    @Override
    protected View getAppView(Context context) {
        View v = null;
        if(layout > 0) {
            v = LayoutInflater.from(context).inflate(layout, null);
            v.setTag(tag);
        }
        return v;
    }
}
