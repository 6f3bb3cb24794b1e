/*
 * A PagerAdapter over a caller's CoverInfo list that caches the list size and tags, refreshing
 * them only in notifyDataSetChanged, and maps positions, views and entries to indices through that
 * cache.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PagerAd extends PagerAdapter{
    
    static final String TAG = PagerAd.class.getName();

    /**
     * Snapshot of the list size; edits to the list are seen only after notifyDataSetChanged.
     */
    private int mCount;
    protected Context mContext;
    protected List<? extends CoverInfo> mList;
    protected List<String> mTags;

    public PagerAd(Context context, List<? extends CoverInfo> infos) {
        mContext = context;
        if (infos == null) {
            throw new IllegalArgumentException("Input List must be not null.");
        } else {
            mList = infos;
        }
        mTags = new ArrayList<String>();
        notifyTagsChanged();
    }

    @Override
    public int getCount() {
        return getRawCount();
    }
    
    public int getRawCount() {
        return mCount;
    }

    protected int getRawPosition(int position) {
        // Wraps positions by modulo: count 3 turns 7 into 1, and an empty list gives -1.
        return mCount <= 0 ? -1 : position % mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their views themselves.
        return view == object;
    }

    public CoverInfo getItem(int position) {
        int raw = getRawPosition(position);
        return raw >= 0 && raw < mCount ? mList.get(raw) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Accepts a CoverInfo, a View whose getTag holds the tag, or the tag itself, and returns
        // its index among the cached tags or POSITION_NONE.
        if (object == null) {
            return POSITION_NONE;
        }
        if (object instanceof CoverInfo) {
            object = ((CoverInfo)object).tag;
        } else if (object instanceof View) {
            object = ((View) object).getTag();
        }
        int position = mTags.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CoverInfo info = getItem(position);
        return info != null ? info.title : null;
    }

    @Override
    public void notifyDataSetChanged() {
        notifyTagsChanged();
        super.notifyDataSetChanged();
    }

    protected void notifyTagsChanged() {
        mCount = mList.size();

        mTags.clear();
        for (int i = 0; i < mCount; i++) {
            mTags.add(mList.get(i).tag);
        }
    }

    public static final String toRealTag(String tag) {
        if (tag != null) {
            // Cuts the marker and everything after it, so "clock:COVER_CIRCLE_VIS_TAG:2" becomes
            // "clock"; tags without it come back unchanged.
            int index = tag.indexOf(":COVER_CIRCLE_VIS_TAG:");
            if (index >= 0) {
                tag = tag.substring(0, index);
            }
        }
        return tag;
    }

}
