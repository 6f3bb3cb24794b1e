/*
 * Manages a full-screen overlay window, CoverRoot, added through the ViewManager, and the
 * CoverBase view inflated into it. show and reset create the window on first use and inflate the
 * cover view when needed. hide makes the root GONE and queues removal of the cover view 500 ms
 * later; a later show or reset cancels that removal and reuses the view. destroy takes the window
 * away entirely. The lifecycle methods and the delayed removal all synchronize on the manager.
 * userActivity toggles the keep-screen-on flag in the stored layout params and pushes them to the
 * window.
 */
package com.teltario.flipcover.mediator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.CoverBase;

public class CoverManager{

	static final String TAG = CoverManager.class.getName();

    private final CoverMediator.MediatorCallBack mMediatorCallback;
	private final Context mContext;
    private final ViewManager mViewManager;

    private CoverRoot mCoverRoot;
	private boolean mNeedsInput;

    private CoverBase mCoverBase;
    private WindowManager.LayoutParams mWindowLayoutParams;
	/**
	 * Posted by hide on the root's handler. mCoverBase is nulled before cleanUp and removal, so
	 * the next show or reset finds no view and inflates a fresh one.
	 */
	private final Runnable mRemoveViewRunnable = new Runnable() {
		
        @Override
        public void run() {
			synchronized (CoverManager.this){
				if (mCoverBase != null){
					CoverBase baseView = mCoverBase;
					mCoverBase = null;
					baseView.cleanUp();
                    Log.e(TAG, "removeView mCoverRoot = " + mCoverRoot + ", mCoverBase = "
                            + baseView + ", findFocus = " + (baseView != null ? baseView.findFocus() : null));
					// The root may already be gone if destroy ran in between, so removal is
					// skipped then.
					if (mCoverRoot != null) {
						mCoverRoot.removeView(baseView);
					}
				}
			}
		} 		
	};

	public CoverManager(Context context, ViewManager viewManager,CoverMediator.MediatorCallBack mediatorCallback) {
		Log.e(TAG, "CoverManager");
        mContext = context;
        mViewManager = viewManager;
		mMediatorCallback = mediatorCallback;
	}

    public synchronized void onScreenTurnedOff() {
        Log.e(TAG, "onScreenTurnedOff()");
		if (mCoverBase != null) {
			mCoverBase.onScreenTurnedOff();
		}
	}

	public synchronized void onScreenTurnedOn() {
        Log.e(TAG, "onScreenTurnedOn()");
		if (mCoverBase != null) {
			mCoverBase.onScreenTurnedOn();
		}
	}

	/**
	 * Removes the window, drops any pending removal and forgets the cover view, so the next show
	 * creates a new root and inflates a fresh view into it.
	 */
	public synchronized void destroy() {
        Log.e(TAG, "destroy()");
        if (mViewManager != null && mCoverRoot != null) {
			mCoverRoot.removeCallbacks(mRemoveViewRunnable);
			mViewManager.removeView(mCoverRoot);
		}
        mCoverRoot = null;
        mCoverBase = null;
    }

    public synchronized void hide() {
        Log.e(TAG, "hide()");
		if (mCoverRoot == null){
			return;
		}

        // The root is hidden at once, but the cover view stays attached for 500 ms. A quick show
        // within that time can reuse the view instead of inflating again.
        mCoverRoot.clearFocus();
        mCoverRoot.setVisibility(View.GONE);
		if (mCoverBase != null){
			mCoverBase.clearFocus();
			mCoverRoot.postDelayed(mRemoveViewRunnable,500);   
		}
	}

    /**
     * Expects maybeCreateCoverLocked to leave both mCoverRoot and mCoverBase non-null. It then
     * disables home through system UI visibility and pushes the layout before making the root
     * visible and showing the cover view.
     */
    public synchronized void show(Bundle data) {
		boolean enableScreenRotation = shouldEnableScreenRotation();
		Log.d(TAG,"FlipCover show and enableScreenRotation: "+enableScreenRotation);

		maybeCreateCoverLocked(enableScreenRotation, false, data);
		int flag = View.STATUS_BAR_DISABLE_HOME;

		Log.d(TAG,"show:setSystemUiVisibility("+Integer.toHexString(flag)+")");
		mCoverRoot.setSystemUiVisibility(flag);
		mViewManager.updateViewLayout(mCoverRoot, mWindowLayoutParams);

        mCoverRoot.setVisibility(View.VISIBLE);

        mCoverBase.show();
		mCoverBase.requestFocus();
	}

    /**
     * force makes createCoverHost run. That call still keeps the existing view when it cancels a
     * removal still pending from hide, for example when reset comes within 500 ms of hide.
     */
    public synchronized void reset(Bundle data) {
		boolean enableScreenRotation = shouldEnableScreenRotation();
        maybeCreateCoverLocked(enableScreenRotation, true, data);
	}

	private boolean shouldEnableScreenRotation() {
		return false;
	}

	private void maybeCreateCoverLocked(
			boolean enableScreenRotation, boolean force,Bundle data) {
        Log.d(TAG,"maybeCreateCoverLocked enableScreenRotation: "+ enableScreenRotation+", force: "+force);

        // The window and its params are built once per root. Later calls only update orientation,
        // refresh the view if needed and push the layout again.
        if (mCoverRoot == null) {
			int flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			if (!mNeedsInput) {
				flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			}

            int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            final WindowManager.LayoutParams lp =
					new WindowManager.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT,
                            type,
							flags, PixelFormat.TRANSLUCENT);
			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // shouldEnableScreenRotation returns false here, so this resolves to
            // SCREEN_ORIENTATION_NOSENSOR, and the same choice is made again below on every call.
            lp.screenOrientation = enableScreenRotation ?
				ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
			// Hardware acceleration is requested only when the device reports high-end graphics.
			if (ActivityManager.isHighEndGfx()) {
				lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
				lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
			}
			lp.privateFlags |= 8;
			lp.inputFeatures |= WindowManager.LayoutParams.INPUT_FEATURE_DISABLE_USER_ACTIVITY;
            lp.setTitle("ASUS-FlipCover");
			mWindowLayoutParams = lp;
            mCoverRoot = new CoverRoot(mContext);
            mViewManager.addView(mCoverRoot, lp);
		}

		if (mWindowLayoutParams != null){
			mWindowLayoutParams.screenOrientation = !enableScreenRotation ?
				ActivityInfo.SCREEN_ORIENTATION_NOSENSOR : ActivityInfo.SCREEN_ORIENTATION_USER;
		}
        // The view is re-inflated when forced or when none exists. Otherwise the existing view is
        // kept, and any removal queued by hide is cancelled so the view is not pulled out after
        // being shown again.
        if (force || mCoverBase == null) {
			createCoverHost(data);
			mCoverRoot.requestFocus();
		}else{
            mCoverRoot.removeCallbacks(mRemoveViewRunnable);
        }

		// userActivityTimeout is reset to 0 on each call before the params are applied.
		updateUserActivityTimeoutInWindowLayoutParams();
        mViewManager.updateViewLayout(mCoverRoot, mWindowLayoutParams);
	}

    /**
     * removeCallbacks returns true when a removal was still queued. In that case, with a view
     * present, the view is kept and nothing is inflated. In every other case the layout is
     * inflated fresh into the root and wired to the mediator callback.
     */
    private void createCoverHost(Bundle data){
        boolean removed = mCoverRoot.removeCallbacks(mRemoveViewRunnable);
        Log.d(TAG, "createCoverHost VERSION:"+CoverMonitor.VERSION+", mCoverBase  = " + mCoverBase
		    + ", findFocus = "+ (mCoverBase == null ? null : mCoverBase.findFocus()) +", removed = "+removed);
		if (!removed || mCoverBase == null){
            // Clears leftover children first, so the root never holds more than the one newly
            // inflated cover view.
            mCoverRoot.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(getCoverViewLayoutId(), mCoverRoot, true);
            mCoverBase = view.findViewById(getCoverViewViewId());
			mCoverBase.setViewMediatorCallback(mMediatorCallback);
			Log.d(TAG, "createCoverHost VERSION:"+CoverMonitor.VERSION+", mCoverBase  = " + mCoverBase);
		}
	}

    int getCoverViewLayoutId(){
        return R.layout.cover_host_view;
	}

    int getCoverViewViewId(){
		return R.id.cover_base;
	}

	public void userActivity() {
        Log.e(TAG, "userActivity");
        userActivity(true);
	}

    public void userActivityTimeout(){
        Log.e(TAG, "userActivityTimeout");
        userActivity(false);
	}

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON in the stored params and applies them. It does nothing
     * before the window has first been created. Unlike the lifecycle methods it takes no lock.
     */
    public void userActivity(boolean active){
		if(mWindowLayoutParams != null){
            if (active){
				mWindowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else{
				mWindowLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }

			updateViewLayout();
		}
	}

	private void updateViewLayout(){
		if (mCoverRoot != null && mWindowLayoutParams != null){
            mViewManager.updateViewLayout(mCoverRoot, mWindowLayoutParams);
		}		
	}

	private void updateUserActivityTimeoutInWindowLayoutParams() {
        mWindowLayoutParams.userActivityTimeout = 0;
    }

    /**
     * Root view of the overlay window. Key events its children do not consume are handed straight
     * to mCoverBase.
     */
    class CoverRoot extends FrameLayout{
       public CoverRoot(Context context){
		    super(context);
		}
       @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Log.e(TAG, "dispatchKeyEvent");
            boolean handled = super.dispatchKeyEvent(event);
            if (!handled){
                // mCoverBase can be null here, because the delayed removal clears it.
                handled = mCoverBase != null && mCoverBase.dispatchKeyEvent(event);
			}
			return handled;
		}
        @Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            Log.e(TAG, "onConfigurationChanged oldConfig:" + getResources().getConfiguration());
            Log.e(TAG, "onConfigurationChanged newConfig:" + newConfig);
            super.onConfigurationChanged(newConfig);
            Log.e(TAG, "onConfigurationChanged eldConfig:" + getResources().getConfiguration());
		}
	   @Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
		}
       
	}   
}
