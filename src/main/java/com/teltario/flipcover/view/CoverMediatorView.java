/*
 * Holds the cover's ring view, a pager and a MediatorRoot container, all found by id. It forwards
 * configs, entries and touch down, move and up events to the ring and pager when they are present.
 * Views arriving through the ViewChangedCallback registered with CoverMonitor are added to or
 * removed from the root. The hierarchy listener then adjusts child visibility, hides the pager
 * while the root has children, and tells the CircleUpdateCallback which colours to show and
 * whether it is enabled. Detach releases the camera, drops the found views and unregisters the
 * callback; attach finds them and registers again.
 */
package com.teltario.flipcover.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.battery.BatteryToast;
import com.teltario.flipcover.view.camera.CameraManager;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover2.R;

import java.util.List;

public class CoverMediatorView extends FrameLayout {

    static final String TAG = CoverMediatorView.class.getName();

    /**
     * When normal dispatch leaves a key unhandled, the key goes to the first visible child in
     * index order, only that child, and its result is returned.
     */
    public static class MediatorRoot extends FrameLayout {

        public MediatorRoot(Context context) {
            super(context);
        }

        public MediatorRoot(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MediatorRoot(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean handle = super.dispatchKeyEvent(event);
            if(!handle) {
                for (int index = 0, SIZE = getChildCount(); index < SIZE; index++) {
                    final View child = getChildAt(index);
                    if (child.getVisibility() == View.VISIBLE) {
                        handle = child.dispatchKeyEvent(event);
                        break;
                    }
                }
            }
            return handle;
        }
    }

    /**
     * CoverMonitor holds this callback so that views can be put into or taken out of the root.
     * getEventViewGroup returns the root, which is null while detached.
     */
    public interface ViewChangedCallback {

        void addView(View view);

        void removeView(View view);

        ViewGroup getEventViewGroup();
    }

    private final LayoutTransition mLayoutTransition = new LayoutTransition();

    private BatteryToast mBatteryToast;

    private CoverIncosView mCoverApps;
    private FrameLayout mMediatorRoot;
    private CoverPagerMediatorView mPagerParent;
    private int[] mConfigs;
    private CoverView.CircleUpdateCallback mCircleUpdateCallback;
    private boolean mCoverHintShown = false;
    private int mBatteryRadius, mBatteryInCircle;

    /**
     * A root child may carry int arrays under two tags. The request array is read when the child
     * is added and the cancel array when it is removed, and each is handed to notifyViewChanged as
     * circle colours.
     */
    private final OnHierarchyChangeListener mOnHierarchyChangeListener = new OnHierarchyChangeListener() {

        @Override
        public void onChildViewRemoved(View parent, View child) {
            Log.e(TAG, "onChildViewRemoved child = " + child);
            // Visibility is set before notifyViewChanged, because that method picks colours from
            // the topmost visible child.
            notifyMediatorRootChildRemove(child);
            notifyViewChanged((int[]) child.getTag(R.id.tag_mediator_view_cancel_ids));
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            Log.e(TAG, "onChildViewAdded child = " + child);
            notifyMediatorRootChildAdd(child);
            notifyViewChanged((int[]) child.getTag(R.id.tag_mediator_view_request_ids));
        }

    };

    private final ViewChangedCallback mViewChangedCallback = new ViewChangedCallback() {

        @Override
        public void addView(View view) {
            addViewChild(view);
        }

        @Override
        public void removeView(View view) {
            removeViewChild(view);
        }

        @Override
        public ViewGroup getEventViewGroup() {
            Log.e(TAG, "getEventViewGroup mMediatorRoot = " + mMediatorRoot);
            return mMediatorRoot;
        }
    };

    public CoverMediatorView(Context context) {
        this(context, null);
    }

    public CoverMediatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverMediatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Log.e(TAG, "CoverMediatorView constructor VERSION:" + CoverMonitor.VERSION);
        mBatteryRadius = getResources().getDimensionPixelSize(R.dimen.battery_fan_outter_radius) >> 1;
        mBatteryInCircle = getResources().getDimensionPixelSize(R.dimen.battery_fan_outter_in_cicle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mCoverApps = findViewById(R.id.cover_incos);
        mPagerParent = findViewById(R.id.cover_pagers);
        mMediatorRoot = findViewById(R.id.mediator_root);
        mBatteryToast = findViewById(R.id.batttery_toast);
        Log.e(TAG, "onFinishInflate mMediatorRoot = " + mMediatorRoot);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The root is looked up in onFinishInflate, and again here after a detach dropped it, so
        // the listener is attached here. Both the listener and the monitor callback are undone on
        // detach.
        if (mMediatorRoot == null) onFinishInflate();
        // The listener goes on the root because views from the callback are added to and removed
        // from the root, not this layout.
        mMediatorRoot.setOnHierarchyChangeListener(mOnHierarchyChangeListener);
        CoverMonitor.instance(getContext()).registerViewChangedCallback(mViewChangedCallback);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go first to this layout's own children, then to the root, then to the pager, and
        // stop at the first that handles them.
        boolean handle = super.dispatchKeyEvent(event);

        if(!handle){
            if(mMediatorRoot != null && mMediatorRoot.dispatchKeyEvent(event)){
                handle = true;
            }
        }

        if(!handle){
            if(mPagerParent != null && mPagerParent.dispatchKeyEvent(event)){
                handle = true;
            }
        }

        return handle;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The camera is released asynchronously, so detach does not wait for it.
        CameraManager.instance().releaseAsync();

        // After detach these are null, so the null-guarded calls in this class do nothing until an
        // attach looks them up again.
        mCoverApps = null;
        mMediatorRoot = null;
        mPagerParent = null;
        mCircleUpdateCallback = null;
        CoverMonitor.instance(getContext()).removeViewChangedCallback();

        super.onDetachedFromWindow();
    }

    public void adjustViewLayout() {
        adjustViewLayout(ViewUtil.coverLeft(getContext()), ViewUtil.coverTop(getContext()), ViewUtil.coverRight(getContext()));
    }

    /**
     * The same left, top and right margins are applied to both the root and the pager.
     */
    public void adjustViewLayout(int left, int top, int right) {
        if (mMediatorRoot != null) {
            ViewUtil.updateViewLayoutMargins(this, mMediatorRoot, left, top, right);
        }
        if (mPagerParent != null) {
            ViewUtil.updateViewLayoutMargins(this, mPagerParent, left, top, right);
        }
    }

    public void showCoverHint(boolean show) {
        // The state is recorded even when no pager exists, and a repeat of the same value does not
        // reach the pager.
        if (mCoverHintShown != show) {
            mCoverHintShown = show;
            if (mPagerParent != null) {
                mPagerParent.showCoverHint(show);
            }
        }
    }

    public boolean isCoverHintShown() {
        return mCoverHintShown;
    }

    /**
     * Entries 0, 1 and 2 are the centre x, centre y and outer radius passed to the ring, and entry
     * 3 goes to the root's layout params. The array therefore needs at least four entries.
     */
    public void setConfigs(int[] configs) {
        Log.e(TAG, "setConfigs mCoverApps = " + mCoverApps);
        mConfigs = configs;
        if (mCoverApps != null) {
            mCoverApps.setConfigs(mConfigs[0], mConfigs[1], mConfigs[2]);
        }
        if (mPagerParent != null) {
            mPagerParent.setConfigs(mConfigs);
        }
        adjustViewLayout();
        ViewUtil.updateViewLayoutParams(this, mMediatorRoot, mConfigs[3]);
    }

    /**
     * The same list goes to both views; the ring ignores a null or empty list, and the pager also
     * gets the current item.
     */
    public void setAppInfos(List<CoverInfo> infos, int currentItem) {
        Log.e(TAG, "setAppInfos infos = " + infos + ", mPagerParent = " + mPagerParent + ", current = " + currentItem);
        if (mCoverApps != null) {
            mCoverApps.setAppInfos(infos);
        }
        if (mPagerParent != null) {
            mPagerParent.setAppInfos(infos, currentItem);
        }
    }

    public void setCircleUpdateCallback(CoverView.CircleUpdateCallback cbk) {
        mCircleUpdateCallback = cbk;
        if (mPagerParent != null) {
            mPagerParent.setCircleUpdateCallback(cbk);
        }
    }

    public void doActionDown(final int index, float angle) {
        if (mCoverApps != null) {
            mCoverApps.doActionDown(index, angle);
        }
        if (mPagerParent != null) {
            mPagerParent.doActionDown(index, angle);
        }
    }

    /**
     * Unlike down and up, move reaches the pager before the ring.
     */
    public void doActionMove(int index, float offset) {
        if (mPagerParent != null) {
            mPagerParent.doActionMove(index, offset);
        }
        if (mCoverApps != null) {
            mCoverApps.doActionMove(index, offset);
        }
    }

    public void doActionUp() {
        if (mCoverApps != null) {
            mCoverApps.doActionUp();
        }
        if (mPagerParent != null) {
            mPagerParent.doActionUp();
        }
    }

    void addViewChild(View view) {
        Log.e(TAG, "addViewChild v = " + view + ", mMediatorRoot = " + mMediatorRoot);
        if (mMediatorRoot != null && view != null) {
            // A tagged view is added only when neither the root nor any of its descendants already
            // has an equal tag; an untagged view is always added.
            View v = view.getTag() == null ? null : mMediatorRoot.findViewWithTag(view.getTag());

            if (v == null) {
                mMediatorRoot.addView(view);
            }
        }
    }

    void removeViewChild(View view) {
        Log.e(TAG, "removeViewChild v = " + view + ", mMediatorRoot = " + mMediatorRoot);
        if (mMediatorRoot != null && view != null) {
            mMediatorRoot.removeView(view);
        }
    }

    /**
     * While the root has children, the pager is hidden and the circle disabled. Its colours come
     * from the argument if that has at least two entries, otherwise from the topmost visible
     * child's request array. With an empty root, the pager is shown and focused, and the circle is
     * enabled and told to use its own colours.
     */
    void notifyViewChanged(int[] circleColors) {
        Log.e(TAG, "notifyViewChanged circleColors = " + circleColors);
        if (mMediatorRoot != null && mMediatorRoot.getChildCount() > 0) {

            if(mPagerParent != null){
                mPagerParent.setVisibility(View.INVISIBLE);
            }

            if (mCircleUpdateCallback != null) {
                mCircleUpdateCallback.onEnableChanged(false);

                if (circleColors == null || circleColors.length <= 1) {
                    View v = null;

                    // The search runs from the last index down, so the child drawn on top wins.
                    for (int index = mMediatorRoot.getChildCount() - 1; index >= 0; index--) {
                        v = mMediatorRoot.getChildAt(index);
                        Log.e(TAG, "notifyViewChanged v = " + v);
                        if (v != null && v.getVisibility() == View.VISIBLE) {
                            mCircleUpdateCallback.invalidateSelfColor((int[]) v.getTag(R.id.tag_mediator_view_request_ids));
                            break;
                        }
                    }

                } else {
                    mCircleUpdateCallback.invalidateSelfColor(circleColors);
                }
            }
        } else {

            if(mPagerParent != null) {
                mPagerParent.setVisibility(View.VISIBLE);
                mPagerParent.requestFocus();
            }

            if (mCircleUpdateCallback != null) {
                mCircleUpdateCallback.onEnableChanged(true);
                mCircleUpdateCallback.invalidateSelfColor();
            }
        }
    }

    void notifyMediatorRootChildAdd(View view){
        if (mMediatorRoot != null && view != null) {
            view.setVisibility(View.VISIBLE);
            // The count already includes the new child, so count − 2 is the child beneath it.
            // Example: 3 children after the add hide index 1; a lone new child gives −1 and hides
            // nothing.
            int prev = mMediatorRoot.getChildCount() - 1 - 1;
            notifyMediatorRootChildVisible(prev, View.INVISIBLE);
        }
    }

    void notifyMediatorRootChildRemove(View view) {
        if (mMediatorRoot != null) {
            // The child now at the last index is made visible.
            int prev = mMediatorRoot.getChildCount() - 1;
            notifyMediatorRootChildVisible(prev, View.VISIBLE);
        }
    }

    private void notifyMediatorRootChildVisible(int index, int visible){
        Log.e(TAG, "notifyMediatorRootChildVisible index = " + index + ", visible = " + (visible == View.VISIBLE ? "View.VISIBLE" : "View.INVISIBLE"));
        // A negative index means there is no child to change.
        if (index >= 0) {
            View prevView = mMediatorRoot.getChildAt(index);
            if (prevView != null) {
                prevView.setVisibility(visible);
            }
        }
    }
}
