/*
 * Serves as the timer overlay's root layout: after inflation it looks up its elapsed-time, label
 * and OK text views for TimerUtil to read through getters. It intercepts a fixed set of hardware
 * keys (back, volume, camera, focus, mute), consumes both their down and up events, and calls the
 * registered listener only on release; all other keys go through normal dispatch.
 */
package com.teltario.flipcover.view.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimerView extends LinearLayout {
	
	public static interface IDispatchVolKeyUpListener {
		void onKeyUpAction();
	}
	
	private TextView mTVTimeEclipse = null;
	private TextView mTVOKBtn = null;
	
	private TextView mTVLabel = null;
	
	private IDispatchVolKeyUpListener iDispatchVolKeyUpListener;
	
	public TimerView(Context context) {
		super(context);
	}
	
	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up once after the children are inflated; the getters return null before this runs
		// or if an id is absent from the layout.
		mTVTimeEclipse = findViewById(2131558667);
		mTVOKBtn = findViewById(2131558669);
		mTVLabel = findViewById(2131558668);
	}
	
	public final TextView getmTVLabel() {
		return mTVLabel;
	}
	
	public final TextView getmTVTimeEclipse() {
		return mTVTimeEclipse;
	}
	
	public final TextView getmTVOKBtn() {
		return mTVOKBtn;
	}
	
	public final void setiDispatchVolKeyUpListener(IDispatchVolKeyUpListener iDispatchVolKeyUpListener) {
		this.iDispatchVolKeyUpListener = iDispatchVolKeyUpListener;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Starts true, so the listed keys are reported as handled and never passed on to children.
		boolean bDispatch = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				// Only the release fires the listener, so one press calls it once even if the down
				// event repeats while held.
				if (event.getAction() == KeyEvent.ACTION_UP) {//if is keyup
					if (null != iDispatchVolKeyUpListener) {
						iDispatchVolKeyUpListener.onKeyUpAction();
					}
				}
				break;
			default:
				bDispatch = super.dispatchKeyEvent(event);
		}
		return bDispatch;
	}
}
