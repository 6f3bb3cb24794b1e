/*
 * Serves as the root of the cover screen and reports touch and key activity to the inherited
 * mMediatorCallBack, which starts or extends an inactivity timeout. When a system setting and a
 * hardware feature are both present, a double tap puts the screen to sleep. onFinishInflate links
 * the cover child to the mediator child, and detaching drops both references.
 * onInterceptTouchEvent records down and up times that the double-tap listener compares with the
 * callback's last handled click.
 */
package com.teltario.flipcover.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.InterfaceMediator;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class CoverHostView extends CoverBase {

	static final String TAG = CoverHostView.class.getName();
	private GestureDetector mGestureDetector;
	private CoverView mCoverView;
	private CoverMediatorView mCoverMediatorView;
	private final GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			long curTime = System.currentTimeMillis();
			// With no callback, clicked is 0, so any recorded up time passes the check below.
			long clicked = mMediatorCallBack == null ? 0 : mMediatorCallBack.onClickTouchHandledTime();
			Log.e(TAG, "onDoubleTap mUpTime = " + mUpTime + ", clicked = " + clicked + ", mDownTime = " + mDownTime + ", current = " + curTime);
			// Sleep is skipped when a click was handled after the last up event. A click time
			// later than now is treated as stale and does not block sleep.
			if ((mUpTime > clicked) || (clicked > curTime) ) {
				if (mMediatorCallBack != null)
				{
					GA.sendDoubleTapSleep(getContext());
					mMediatorCallBack.setUserActivityCurrentSetTimeOut(0, true);
				}
			}
			return super.onDoubleTapEvent(e);
		}
	};

	private long mUpTime;
	private long mDownTime;

	public CoverHostView(Context context) {
		this(context, null);
	}

	public CoverHostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.e(TAG, "CoverHostView constructor VERSION:" + CoverMonitor.VERSION);
		mGestureDetector = new GestureDetector(context, mSimpleOnGestureListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCoverView = this.findViewById(R.id.cover);
		mCoverMediatorView = this.findViewById(R.id.cover_mediator);
		// The inflated layout must contain both ids; a missing cover child fails here.
		mCoverView.setCoverHostView(mCoverMediatorView);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mCoverMediatorView = null;
		mCoverView = null;
		super.onDetachedFromWindow();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch that reaches the host is consumed, so the gesture is not passed on to parent
		// views.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = super.dispatchKeyEvent(event);
		if (!handled) {
			// Children get the key first, and the mediator view gets a second chance only when
			// nothing handled it.
			handled = mCoverMediatorView != null && mCoverMediatorView.dispatchKeyEvent(event);
		}
		Log.e(TAG, "dispatchKeyEvent event = " + event.getAction() + ":" + event.getKeyCode() + ", handled = " + handled);
		if (handled) {
			int action = event.getAction();
			// A handled key-up starts the inactivity timeout; any other handled action counts as
			// activity.
			if (KeyEvent.ACTION_UP == action) {
				if (mMediatorCallBack != null) {
					mMediatorCallBack.userActivityTimeOut();
				}
			} else {
				if (mMediatorCallBack != null) {
					mMediatorCallBack.userActivity();
				}
			}
		}
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			if (mMediatorCallBack != null) {
				// When the device property requires it, a command is sent before the activity is
				// reported.
				if (InterfaceMediator.DeviceProperties.needWriteFlipUsed()) {
					mMediatorCallBack.execCmd(5, null);
				}
				mMediatorCallBack.userActivity();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		// Up, cancel, pointer-up and every other non-move action start the timeout, while moves
		// change nothing.
		default:
			if (mMediatorCallBack != null) {
				mMediatorCallBack.userActivityTimeOut();
			}
			break;
		}

		// The switch above only reports activity; the event always continues to normal dispatch.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// These times feed the check in onDoubleTap.
			mDownTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			mUpTime = System.currentTimeMillis();
			break;
		}
		if (isDoubleTapToSuspendSetted()) {
			// The gesture detector sees events only while the feature is on, and its result also
			// takes part in interception.
			return super.onInterceptTouchEvent(ev) || mGestureDetector.onTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onScreenTurnedOn() {
	}

	@Override
	public void onScreenTurnedOff() {
	}

	@Override
	public void show() {
	}

	@Override
	public void cleanUp() {
	}

	public boolean isDoubleTapToSuspendSetted() {
		// Both the setting (at least 1) and the device feature are required, and they are read
		// again on each intercepted touch event.
		int setting = Settings.System.getInt(getContext().getContentResolver(), "asus_double_tap", 0);
		boolean supported_hw = getContext().getPackageManager().hasSystemFeature("asus.hardware.touchgesture.double_tap");
		return setting >= 1 && supported_hw;
	}

}
