/*
 * Hosts the cover's pager, its tab strip and an optional hint overlay, and relays touch gestures
 * to the pager while scaling the whole view around a given centre. setConfigs must run before the
 * first doActionDown or doActionUp, because it builds the two scale animators those calls start.
 * The pager and strip are found after inflation and linked on attach. Detach clears them, and each
 * pager call checks for null, so calls made while detached skip the pager. Pressing done on the
 * hint stores false under the hint key in preferences and removes it.
 */
package com.teltario.flipcover.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover.view.pager.Pager;
import com.teltario.flipcover.view.pager.PagerTabStrip;

import java.util.List;

public class CoverPagerMediatorView extends RelativeLayout {
    static final String TAG = CoverPagerMediatorView.class.getName();

    private ValueAnimator mInAnimation;
    private ValueAnimator mOutAnimation;

    private Pager mPager;
    private PagerTabStrip mStrip;
    private View mStripPt;

    private View mCoverHint;

    /**
     * Offset of the cover from the origin, taken from ViewUtil and subtracted from the incoming
     * coordinates in setConfigs to make them local to this view.
     */
    private int mLayoutLeft;
    private int mLayoutTop;

    public CoverPagerMediatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutLeft = ViewUtil.coverLeft(context);
        mLayoutTop = ViewUtil.coverTop(context);
    }

    public CoverPagerMediatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverPagerMediatorView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = findViewById(R.id.pager_vertical);
        mStripPt = findViewById(R.id.cover_strip_pt);
        mStrip = findViewById(R.id.vertical_pager_strip);
        Log.e(TAG, "onFinishInflate mPager = " + mPager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Links the tab strip to the pager; both are looked up in onFinishInflate, and again after
        // a detach dropped them.
        if (mStrip == null) onFinishInflate();
        mStrip.setPagerContent(mPager);
    }

    @Override
    protected void onDetachedFromWindow() {
        mCoverHint = null;
        mPager = null;
        mStrip = null;
        super.onDetachedFromWindow();
    }

    public void showCoverHint(boolean show) {
        Log.e(TAG, "showCoverHint show = " + show + ", mCoverHint = " + mCoverHint);
        if (show) {
            // The hint is inflated once and reused. Pressing done removes it and clears the field,
            // so the next show inflates a new one.
            if (mCoverHint == null) {
                mCoverHint = LayoutInflater.from(getContext()).inflate(R.layout.cover_hint, this, false);
                mCoverHint.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Preferences.putBoolean(getContext(), "KEY_SHOW_HINT", false);
                        removeView(mCoverHint);
                        mCoverHint = null;
                    }
                });
            }
            // The view is added only if it is not already a child, so repeated show calls do not
            // stack copies. Its height from ViewUtil.exactHeight is applied each time it is added.
            if (indexOfChild(mCoverHint) < 0) {
                addView(mCoverHint);
                ViewUtil.updateViewLayoutParams(this, mCoverHint, ViewUtil.exactHeight(getContext()));
            }
            mCoverHint.setVisibility(View.VISIBLE);
        } else {
            if (mCoverHint != null) {
                // Hiding keeps the view attached, so a later show only makes it visible again.
                mCoverHint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            // Keys the children leave unhandled go to the pager directly. While detached, mPager
            // is null and they stay unhandled.
            handled = mPager != null && mPager.dispatchKeyEvent(event);
        }
        return handled;
    }

    private int cx;
    private int cy;

    /**
     * params[0] and params[1] give an absolute centre point, and params[3] is passed to ViewUtil
     * for the strip pointer. params[2] is not read here. For example, with mLayoutLeft 40 and
     * params[0] 200, cx is 160.
     */
    public void setConfigs(int[] params) {
        cx = params[0] - mLayoutLeft;
        cy = params[1] - mLayoutTop;

        if (mPager != null) {
            mPager.setConfigs(cx, cy);
        }
        ViewUtil.updateViewLayoutParams(this, mStripPt, params[3]);

        // The pivot is the local centre, so the view shrinks toward that point rather than toward
        // its own middle.
        setPivotX(cx);
        setPivotY(cy);
        // Each call replaces both animators. Press scales from 1 to 0.72 and release from 0.72
        // back to 1, both over 300 ms.
        mInAnimation = ValueAnimator.ofFloat(1f, 0.72f);
        initAnimation(mInAnimation, true);
        mOutAnimation = ValueAnimator.ofFloat(0.72f, 1f);
        initAnimation(mOutAnimation, false);
    }

    void initAnimation(ValueAnimator anim, boolean in) {
        // Decelerate is used for the shrink and accelerate for the return. The listener writes the
        // same value to both axes, so the view scales uniformly.
        anim.setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleX((Float) animation.getAnimatedValue());
                setScaleY((Float) animation.getAnimatedValue());
            }
        });
    }

    public void setAppInfos(List<CoverInfo> infos, int index) {
        Log.e(TAG, "setAppInfos infos = " + infos + ", mPager = " + mPager + ", current = " + index);
        if (mPager != null) {
            mPager.setAppInfos(infos, index);
        }
    }

    public void setCircleUpdateCallback(CoverView.CircleUpdateCallback callback) {
        if (mPager != null) {
            mPager.setOnPageChangeCallback(callback, mStrip);
        }
    }

    /**
     * The shrink starts even when mPager is null, but the animators exist only after setConfigs
     * has run.
     */
    public void doActionDown(int index, float angle) {
        doViewInOutAnimation(true);
        if (mPager != null) {
            mPager.doActionDown(index, angle);
        }
    }

    public void doActionMove(int index, float offset) {
        if (mPager != null) {
            mPager.doActionMove(index, offset);
        }
    }

    public void doActionUp() {
        doViewInOutAnimation(false);
        if (mPager != null) {
            mPager.doActionUp();
        }
    }

    /**
     * The opposite animator is cancelled first, so the two never drive the scale at once. start
     * begins from the animator's first value, so a release in mid-shrink jumps to 0.72 before
     * growing back.
     */
    void doViewInOutAnimation(boolean in) {
        if (in) {
            mOutAnimation.cancel();
            mInAnimation.start();
        } else {
            mInAnimation.cancel();
            mOutAnimation.start();
        }
    }
}
