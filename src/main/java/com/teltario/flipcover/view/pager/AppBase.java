/*
 * Base for pager pages built from an app view. instantiate asks the subclass for its view and
 * returns null when there is none. When match is 0 and ViewUtil.exactHeight gives a positive
 * height, it wraps the view full-width at that height in a CoverPagerFrame; otherwise the view is
 * returned as is.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.CoverPagerFrame;

public abstract class AppBase extends CoverInfo {

    public AppBase(String _tag) {
        this(_tag, 0);
    }

    public AppBase(String _tag, int _match) {
        super(_tag);
        match = _match;
    }

    public int match;
    public int type;

    private int height;

    @Override
    public View instantiate(Context context) {
        View view = getAppView(context);
        if (view == null) return null;
        if(match == 0) {
            // The height is cached once positive; while it is zero or less it is fetched again on
            // every call.
            if(height <= 0) height = ViewUtil.exactHeight(context);
            if(height > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        height);
                FrameLayout layout = new CoverPagerFrame(context);
                layout.addView(view, params);
                return layout;
            }
        }
        return view;
    }

    protected abstract View getAppView(Context context);
}
