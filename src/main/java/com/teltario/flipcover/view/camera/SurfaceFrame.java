/*
 * Hosts the camera surface and the focus marker, and turns single taps into focus requests. Touch
 * events go first to FrameLayout's own handling, and only events it leaves unconsumed reach the
 * GestureDetector. onDown returns true so the detector keeps tracking the gesture and can report
 * onSingleTapUp. A tap records the touch time with the mediator callback. It then shows the
 * FocusArea at the tap point only when CameraSurfaceView.updateTouchEvent accepts the event.
 * autoFocus shows the marker centred instead.
 */
package com.teltario.flipcover.view.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class SurfaceFrame extends FrameLayout implements GestureDetector.OnGestureListener {
	final static String TAG = SurfaceFrame.class.getName();

	private CameraSurfaceView mCameraSurfaceView;
	private FocusArea mFocusArea;

	private GestureDetector mGestureDetector;

	public SurfaceFrame(Context context) {
		this(context, null);
	}

	public SurfaceFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SurfaceFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCameraSurfaceView = findViewById(R.id.camera_surfaceview);
		mFocusArea = findViewById(R.id.camer_fa);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// The || short-circuits, so if the frame itself consumes the event (for example when it is
		// clickable), the gesture detector never sees it.
		return super.onTouchEvent(event) || mGestureDetector.onTouchEvent(event);
	}

	public void autoFocus() {
		if (mFocusArea != null)
			mFocusArea.show();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.e(TAG, "onDown");
		// Without true here, the detector would receive no further events of this gesture and
		// single taps would never be reported.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Log.e(TAG, "onSingleTapUp");

		boolean consumed = false;
		// The touch time is recorded for every tap, even when the camera rejects the event.
		CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext())
				.getMediatorCallBack();
		if (mc != null)
			mc.setOnClickTouchHandledTime();
		if (mCameraSurfaceView != null && mCameraSurfaceView.updateTouchEvent(event)) {
			if (mFocusArea != null)
				mFocusArea.show((int) event.getX(), (int) event.getY());
			consumed = true;
		}
		return consumed;
	}
}
