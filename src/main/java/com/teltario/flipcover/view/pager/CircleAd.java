/*
 * Adapter that makes the pager appear to loop. With two or more pages it reports a count of 9999
 * and adds the position to each item tag, so each virtual position gets its own view tag.
 * getItemPosition maps a view's tag back through toRealTag to its index in mTags.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.view.View;

import java.util.List;

public class CircleAd extends CoverAd {
    public CircleAd(Context _context, List<? extends CoverInfo> _list) {
        super(_context, _list);
    }

    @Override
    public int getCount() {
        int c = super.getCount();
        // With zero or one page the real count is used and nothing loops.
        if(c < 2) return c;
        // Large virtual count so the pager appears to loop
        return 9999;
    }

    @Override
    protected String getItemTag(int position) {
        return super.getItemTag(position) + ":COVER_CIRCLE_VIS_TAG:" + position;
    }

    @Override
    public int getItemPosition(Object object) {
        if(object instanceof View) {
            Object tag = ((View) object).getTag();
            if(tag != null && tag instanceof String)
                tag = toRealTag((String) tag);
            // A tag not in mTags gives POSITION_NONE, so the pager removes that view and creates
            // it again.
            int pos = mTags.indexOf(tag);
            return pos < 0 ? POSITION_NONE : pos;
        }
        return super.getItemPosition(object);
    }

    @Override
    protected void notifyTagsChanged() {
        super.notifyTagsChanged();
    }
}
