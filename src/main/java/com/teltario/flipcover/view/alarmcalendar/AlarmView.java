/*
 * LinearLayout holding the alarm glow pad that reports every touch on itself or the pad to an
 * IEventViewTouchListener, and turns back, volume, camera, focus and mute keys into the action its
 * IDispatchVolKeyUpListener reports. AlarmUtil sets both listeners after inflation; without them
 * touches only pass through and keys get default handling.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.flipcover.view.intf.IEventViewTouchListener;
import com.teltario.flipcover2.R;

public class AlarmView extends LinearLayout {

	private GlowPadViewAlarm mGlowPadView = null;

	private IEventViewTouchListener iEventViewTouchListener;

	private IDispatchVolKeyUpListener iDispatchVolKeyUpListener;

	public void setIEventViewTouchListener(IEventViewTouchListener iEventViewTouchListener) {
		this.iEventViewTouchListener = iEventViewTouchListener;
	}

	public void setIDispatchKeyUpListener(IDispatchVolKeyUpListener iDispatchVolKeyUpListener) {
		this.iDispatchVolKeyUpListener = iDispatchVolKeyUpListener;
	}

	public AlarmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlarmView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_VOLUME_MUTE: {
			int volAction = 0;

			if (null != iDispatchVolKeyUpListener) {
				volAction = iDispatchVolKeyUpListener.getKeyUpAction();
			}

			// Both down and up of a mapped key are consumed, but only the up fires the action, so
			// one press acts once; with action 0 the key goes to the default dispatch.
			if (volAction != 0) {
				if(event.getAction() == KeyEvent.ACTION_UP && null != iDispatchVolKeyUpListener){
					iDispatchVolKeyUpListener.onKeyUpAction(volAction);
				}
				return true;
			}

			break;
		}
		}

		return super.dispatchKeyEvent(event);
	}

	public interface IDispatchVolKeyUpListener {
		public int getKeyUpAction();

		public void onKeyUpAction(int volAction);
	}

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (null != iEventViewTouchListener) {
				iEventViewTouchListener.onTouch();
			}
			// Returning false lets the touched view still handle the event, so the glow pad keeps
			// working.
			return false;
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.setOnTouchListener(mTouchListener);
		// The inflated layout must contain view_glow_pad, since the next line sets its touch
		// listener.
		mGlowPadView = this.findViewById(R.id.view_glow_pad);

		mGlowPadView.setOnTouchListener(mTouchListener);
	}

	public final GlowPadViewAlarm getmGlowPadView() {
		return mGlowPadView;
	}

	public void recyle() {
		if (null != mGlowPadView) {
			mGlowPadView.recyle();
		}
	}

}
