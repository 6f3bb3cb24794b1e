/*
 * Hosts a PagerVertical of child pages for one app page, fed by the list and the data Bundle
 * stored as view tags on this layout. On first attach, onAttachedToWindow reads those tags, and
 * initData builds the CoverAd, selects the saved child and starts listening for page changes. Each
 * page change writes the child's tag into the shared Bundle and reports it to CoverMonitor. While
 * attached, the monitor callback moves the pager on type 1 set-position requests addressed to this
 * page's tag. addData only works after initData has built the adapter.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an app page that has child pages (clock, calendar, weather, music, camera). It shows the
 * shown children that CoverAd tags on the page in a PagerVertical (R.id.vertical_meadiator), opens
 * on the child named by SAVE_DATA_TAG in the page data, keeps the current child there, reports
 * child changes as vertical (type 1) pager changes and follows type-1 set-position requests.
 */
public class PagerVerticalMediator extends RelativeLayout {
    protected static final String TAG = PagerVerticalMediator.class.getName();

    protected Bundle mSavedata;
    protected List<CoverInfo> mCoverInfos;
    private PagerVertical mPager;
    private CoverAd mAdapter;

    /**
     * Only type 1 requests are handled. The tag overload turns a child tag into its list index; a
     * negative index then fails the position check in the int overload, and the request is
     * dropped.
     */
    private final MonitorCallback mMonitorCallback = new MonitorCallback() {
        @Override
        public void onSetPagerCurrentPosition(int type, String tag, String childTag, boolean smoothScroll) {
            if (type == 1) {
                onSetPagerCurrentPosition(type, tag, CoverInfo.index(mCoverInfos, childTag), smoothScroll);
            }
        }

        @Override
        public void onSetPagerCurrentPosition(int type, String tag, int position, boolean smoothScroll) {
            // The request's tag is matched against getTag(), which has the looping pager's suffix
            // removed, so callers address the page by its plain app tag.
            if (type == 1 && mPager != null && position >= 0 && tag != null && tag.equals(getTag())) {
                mPager.setCurrentItem(position, smoothScroll);
            }
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            CoverInfo info = mAdapter.getItem(position);
            if (info != null) {
                // Saving the child's tag in the Bundle kept under cover_data_tag lets initData
                // reopen on this child when the page is built again from the same data.
                mSavedata.putString("SAVE_DATA_TAG", info.tag);
                CoverMonitor.instance(getContext()).dispatchPagerChanged(false, (String) getTag(), info.tag, info.attrs());
            }
        }
    };

    public PagerVerticalMediator(Context context) {
        super(context);
    }

    public PagerVerticalMediator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerVerticalMediator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = findViewById(com.teltario.flipcover2.R.id.vertical_meadiator);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key no focused child takes goes to the child pager, as Pager hands it to its page.
        return super.dispatchKeyEvent(event) || (mPager != null && mPager.dispatchKeyEvent(event));
    }

    /** The app's real tag, without the looping pager's suffix. */
    @Override
    public Object getTag() {
        Object tag = super.getTag();
        return tag instanceof String ? PagerAd.toRealTag((String) tag) : tag;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mAdapter stays null when the pager view is missing, so this setup repeats on every
        // attach until initData can build the adapter.
        if (mAdapter == null) {
            mCoverInfos = (List<CoverInfo>) getTag(R.id.cover_shown_list_tag);
            if (mCoverInfos == null) {
                mCoverInfos = new ArrayList<CoverInfo>();
            }
            mSavedata = (Bundle) getTag(R.id.cover_data_tag);
            if (mSavedata == null) {
                mSavedata = new Bundle();
                // Storing the new Bundle back as the tag makes later attaches, and anything else
                // reading the tag, share the same saved state.
                setTag(R.id.cover_data_tag, mSavedata);
            }
            initBackground();
            initData();
        }
        // The callback is registered on every attach and removed on every detach, so a detached
        // page never moves on requests.
        CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
        super.onDetachedFromWindow();
    }

    protected void initBackground() {
    }

    protected void initData() {
        Log.d(TAG, "initData tag = " + getTag() + ", childs = " + mCoverInfos + ", data = " + mSavedata);
        if (mPager == null) return;
        mAdapter = new CoverAd(getContext(), mCoverInfos);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mPageListener);
        int index = CoverInfo.index(mCoverInfos, mSavedata.getString("SAVE_DATA_TAG"));
        // A saved tag not found in the list yields a negative index, and the pager falls back to
        // the first child.
        mPager.setCurrentItem(index < 0 ? 0 : index, false);
    }

    public void addData(CoverInfo info, int index) {
        if (mAdapter == null || info == null) return;
        // The index is clamped into 0..size: with three children, 10 appends at 3 and -2 inserts
        // at 0.
        mCoverInfos.add(Math.max(0, Math.min(index, mCoverInfos.size())), info);
        mAdapter.notifyDataSetChanged();
    }
}
