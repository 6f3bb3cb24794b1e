/*
 * Pages through CoverInfo entries with a CircleAd or CoverAd adapter, draws the page being dragged
 * with a camera depth shift and fading, and passes unhandled key events to the current page. Drag
 * input arrives through doActionDown, doActionMove and doActionUp, each updating the dragged index
 * and offset that drawChild reads. While attached, CoverMonitor messages select pages by position
 * or tag and decide whether the current app scrolls horizontally itself. Page selections are
 * reported to GA and page changes to an optional CircleUpdateCallback.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.CoverView;

import java.util.ArrayList;
import java.util.List;

public class Pager extends ViewPager{
    
    static final String TAG = Pager.class.getName();
    
    private CoverAd mAdapter;
    /**
     * Passed to the adapter at construction; setAppInfos refills this same list instead of
     * replacing it.
     */
    private List<CoverInfo> mCoverInfos = new ArrayList<CoverInfo>();
	private CoverView.CircleUpdateCallback mOnPageChangeCallback;

    private final Camera mCamera = new Camera();
    /**
     * Pivot for the depth transform, set by setConfigs: cx is added to the child's left edge, cy
     * is used as is, and both stay 0 until set.
     */
    private int cx, cy;
    private final Matrix mMatrix = new Matrix();
    /**
     * Raw index and offset of the page being dragged; -1 means no drag, so drawChild transforms
     * nothing.
     */
    private int mMoveIndex = -1;
    private float mMoveOffset;
    private boolean mIsCircleUsed = true;

    public Pager(Context context) {
        this(context, null);
    }

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPageChangeListener(mOnPageChangeListener);

        // mIsCircleUsed is already true here because field initializers run before the rest of the
        // constructor body.
        if (mIsCircleUsed) {
            mAdapter = new CircleAd(getContext(), mCoverInfos);
        } else {
            mAdapter = new CoverAd(getContext(), mCoverInfos);
        }
        setAdapter(mAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bret = super.dispatchKeyEvent(event);
        // When ViewPager does not consume the key, it is offered to the child whose adapter
        // position equals the raw position of the current item.
        if (!bret) {
        	if(mAdapter != null){
        		int count = getChildCount();
                int current = mAdapter.getRawPosition(getCurrentItem());
                View view = null;
                for (int i = 0; i < count; i++) {
                    View childView = getChildAt(i);
                    if (mAdapter.getItemPosition(childView) == current) {
                        view = childView;
                        break;
                    }
                }
                bret = view != null && view.dispatchKeyEvent(event);
        	}else{
        		bret = super.dispatchKeyEvent(event);
        	}
        }
        return bret;
    }

	public void setConfigs(int centerX, int centerY){
        cx = centerX;
        cy = centerY;
	}

	int getSetPoistion(int p){
		// Shifts raw index p to the item near 4999 whose raw position is p; if getRawPosition is
		// position modulo count as in PagerAd, count 3 gives raw(4999) = 1, so p = 2 maps to 5000,
		// whose raw position is 2.
		return mIsCircleUsed ? p + (4999 - mAdapter.getRawPosition(4999)) : p;
	}

    public void setAppInfos(List<CoverInfo> infos, int index) {
        if (infos != null && infos.size() > 0) {
            // Notifies once with the list emptied and again after refilling; a negative index
            // starts at 0 before going through getSetPoistion.
            mCoverInfos.clear();
            mAdapter.notifyDataSetChanged();
            mCoverInfos.addAll(infos);
            mAdapter.notifyDataSetChanged();
            setCurrentItemGA(getSetPoistion(index < 0 ? 0 : index), false);
        }
    }
    
    public void setOnPageChangeCallback(CoverView.CircleUpdateCallback call, PagerTabStrip strip){
    	mOnPageChangeCallback = call;
    	if(strip != null){
        	strip.setOnPageChangeCallback(call);
        }
    }

    public void doActionDown(int index, float angle) {
        mMoveIndex = index;
        mMoveOffset = 0;
    }

    public void doActionMove(int index, float offset) {
        mMoveIndex = index;
        mMoveOffset = offset;
        int current = getCurrentItem();
        int raw = mAdapter.getRawPosition(current);
        if (mAdapter.getRawPosition(current) != mMoveIndex) {
            // Keeps the current item's base and swaps in the dragged index: current 5000 with raw
            // 2 and mMoveIndex 0 gives next 4998.
            int next = current - raw + mMoveIndex;
            Log.e(TAG, "current = " + current + ", raw = " + raw + ", next = " + next);
            setCurrentItemGA(next, false);
        }
        // Redraws so drawChild applies the new offset.
        postInvalidate();
    }

    private void setCurrentItemGA(int item, boolean smoothScroll) {
        int position = mAdapter.getRawPosition(item);
        // GA events are sent only when the item maps to a known entry, but the page is set in
        // every case.
        CoverInfo info = position >= 0 && position < mCoverInfos.size() ? mCoverInfos.get(position) : null;
        if(info != null){
        	GA.sendPagerSetSelected(getContext());
            GA.sendAppSetSelected(getContext(), info.tag);
        }
        setCurrentItem(item, smoothScroll);
    }

    public void doActionUp() {
        mMoveIndex = -1;
        mMoveOffset = 0;
        postInvalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drawn = false;
        // Only the child at the dragged index is transformed, and alpha is reset on the others
        // because it stays set on the view; offset 0.5 gives alpha 0.5 and a camera z shift of
        // 150, while -0.5 gives alpha 0.5 and -100.
        if (mAdapter != null && mAdapter.getItemPosition(child) == mMoveIndex) {
            final float offset = mMoveOffset;
            getTransformationMatrix(child, offset);
            child.setAlpha(1.0f -Math.abs(offset));
            // Saving and restoring the canvas keeps the matrix on this one child.
            final int sc = canvas.save();
            canvas.concat(mMatrix);
            drawn = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(sc);
        } else { 
            // reset status
            child.setAlpha(1.0f);
            drawn = super.drawChild(canvas, child, drawingTime);
        }
        return drawn;
    }

    void getTransformationMatrix(View child, float moveOffset) {
        final int cenx = child.getLeft() + cx;
        final int ceny = cy;
        mCamera.save();
        // The z shift is scaled by 300 for positive offsets and 200 for negative ones, and the pre
        // and post translations make it act around the pivot instead of the canvas origin.
        mCamera.translate(0.0f, 0.0f, (Float.compare(moveOffset, 0) >= 0 ? 300 : 200) * moveOffset);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        mMatrix.preTranslate(-cenx, -ceny);
        mMatrix.postTranslate(cenx, ceny);
    }
    
    private boolean mAppScrolling;
    
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// With more than one page, a child counts as scrollable exactly when the current app
		// scrolls horizontally, so ViewPager leaves those drags to it; with one page or none the
		// default child check applies.
		return mAdapter != null && mAdapter.getCount() > 1 ? mAppScrolling : super.canScroll(v, checkV, dx, x, y);
	}
	
	private final MonitorCallback mMonitorCallback = new MonitorCallback() {
        
        @Override
        public void onSetPagerCurrentPosition(int type, String tag, int position, boolean shortScroll) {
            if (type == 0) {
                // Clamps into the adapter's range: -3 becomes 0 and a value equal to getCount()
                // becomes getCount() - 1.
                position = position < 0 ? 0 : position >= mAdapter.getCount() ? mAdapter.getCount()-1 : position; 
                setCurrentItemGA(position, shortScroll);
            }
        }

        @Override
        public void onSetPagerCurrentPosition(int type, String tag, String childTag, boolean shortScroll) {
            if (type == 0) {
                // Converts the child tag to a raw index, then to a pager item, and reuses the
                // positional overload for clamping and GA.
                int position = mAdapter.getItemPosition(childTag);
                position = getSetPoistion(position);
                onSetPagerCurrentPosition(type, childTag, position, shortScroll);
            }
        }

        @Override
        public void onPagerPositionChanged(boolean add, int type, String tag, String childTag, Bundle attrs) {
            // Type 0 reports a horizontal app change; other types only take effect for the app
            // last reported that way.
            if (type == 0) {
                Pager.this.onPagerPositionChangedHorizontal(add, tag, attrs);
            } else {
                Pager.this.onPagerPositionChangedVertical(add, tag, childTag, attrs);
            }
        }
    };
    
    private String mCurrentAppTag;
    
    void onPagerPositionChangedHorizontal(boolean add, String tag, Bundle attrs){
    	mCurrentAppTag = tag;
    	onAppScrollTypeChanged(add, attrs);
    }
    
    void onPagerPositionChangedVertical(boolean add, String tag, String childTag, Bundle attrs){
    	if (mCurrentAppTag != null && mCurrentAppTag.equals(tag)) {
            onAppScrollTypeChanged(add, attrs);
        }
    }

    void onAppScrollTypeChanged(boolean add, Bundle attrs){
    	// A missing bundle or key gives 0, which turns mAppScrolling off.
    	int scroll = attrs != null ? attrs.getInt("KEY_VALUE_INT", 0) : 0;
    	mAppScrolling = CoverInfo.isScrollHorizontal(scroll);
    	Log.e(TAG, "onAppScrollTypeChanged mAppScrolling = " + mAppScrolling);
    }

    private final OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Positions are pager item positions, not raw indices; events arriving before a
            // callback is set are dropped.
            if (mOnPageChangeCallback != null) {
                mOnPageChangeCallback.onPageSelected(position);
            }
        }
    
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mOnPageChangeCallback != null) {
                mOnPageChangeCallback.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
    
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
}
