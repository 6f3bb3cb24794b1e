/*
 * Pager adapter that looks up a page view by its item tag in the container before creating one, so
 * an existing child is reused. instantiateItem stores the page's shown-children list and data
 * bundle on the view under resource keys. destroyItem removes the view and passes those stored
 * values back to the CoverInfo through combineChilds and combineData.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

import java.util.List;

public class CoverAd extends PagerAd {

    static final String TAG = CoverAd.class.getName();

    public CoverAd(Context _context, List<? extends CoverInfo> _list) {
        super(_context, _list);
        Log.e(TAG, "CoverAd");
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // When the pager hands back something other than a View, the view is found by the
        // position's item tag instead.
        View view = (object != null && object instanceof View) ?
                (View) object : container.findViewWithTag(getItemTag(position));
        if(view != null) {
            container.removeView(view);
            CoverInfo info = getItem(position);
            if(info != null) {
                info.combineChilds((List) view.getTag(R.id.cover_shown_list_tag));
                info.combineData((Bundle) view.getTag(R.id.cover_data_tag));
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CoverInfo info = getItem(position);
        // A missing page, or a page that builds no view, gives null to the pager.
        if(info == null) return null;
        String vtag = getItemTag(position);
        View view = container.findViewWithTag(vtag);
        if (view == null) {
            view = info.instantiate(mContext);
            if(view == null) return null;
            view.setTag(vtag);
            view.setTag(R.id.cover_shown_list_tag, info.getShowChilds());
            view.setTag(R.id.cover_data_tag, info.data);
            container.addView(view);
        } else {
            // A reused view gets fresh references to the page's current children and data.
            view.setTag(R.id.cover_shown_list_tag, info.getShowChilds());
            view.setTag(R.id.cover_data_tag, info.data);
        }
        return view;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    /**
     * The item tag is the page's own tag, or null when there is no page; CircleAd extends it with
     * the position.
     */
    protected String getItemTag(int position) {
        CoverInfo i = getItem(position);
        return i == null ? null : i.tag;
    }
}
