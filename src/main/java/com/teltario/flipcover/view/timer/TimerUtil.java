/*
 * Shows a count-up timer overlay on the cover view while a timer started elsewhere is running, and
 * removes it when that timer ends or the user dismisses it. saveInfoFromIntent fills static state
 * (running flag, label, start time) from start and finish intents; that state is shared with the
 * single instance made by init, and tryToShowOrRemove then shows or removes the overlay based on
 * the flag. While the overlay is shown, a java.util.Timer posts a tick message each second to a
 * Handler, which increments the seconds counter and redraws the elapsed text. Tapping the OK text
 * or releasing one of TimerView's hardware keys goes to dismissSelf, which clears the flag, queues
 * a dismiss message and broadcasts a timer-done intent.
 */
package com.teltario.flipcover.view.timer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.intf.AbstractEventViewUtil;
import com.teltario.flipcover.view.phone.PhoneUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil extends AbstractEventViewUtil implements View.OnClickListener {
	
	private static final String TAG = TimerUtil.class.getSimpleName();
	/**
	 * Static so saveInfoFromIntent can record them before init; sStartTime of -1 means no start
	 * time was given, and it is compared with SystemClock.elapsedRealtime, so it must be on that
	 * clock base.
	 */
	private static String sLabel = null;
	private static long sStartTime = -1L;
	private static boolean bTimerStart = false;
	private static TimerUtil mTimerUtil = null;
	/**
	 * Whole seconds shown so far; show() may set it to -1 so that the next tick displays 0.
	 */
	private long mTimeIndex = 0L;
	private TimerView mTimerView = null;
	private TextView mTVTimeEclipse = null;
	/**
	 * Non-null means ticks are scheduled; show() only schedules when this is null, so repeated
	 * show calls never stack timers.
	 */
	private Timer mTimer = null;
	
	/**
	 * Handler() with no Looper argument binds to the looper of the thread that constructs
	 * TimerUtil, so ticks posted from the Timer thread update views on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 213:
					// Increments before drawing, so a counter primed to -1 shows 0 on its first
					// tick.
					++mTimeIndex;
					setTimeToView(mTimeIndex);
					break;
				case 215:
					Log.i(TAG, "MSG_DISMISS");
					remove();
					if (null != getmIEventViewHideListener()) {
						getmIEventViewHideListener().onHide();
					}
					// Drops any further dismiss messages already queued, so onHide runs once per
					// burst of dismiss requests.
					removeMessages(215);
					break;
			}
		}
	};
	
	/**
	 * Called by TimerView when a handled key is released; it ends the timer the same way the OK
	 * tap does.
	 */
	private TimerView.IDispatchVolKeyUpListener iDispatchVolKeyUpListener = new TimerView.IDispatchVolKeyUpListener() {
		@Override
		public void onKeyUpAction() {
			dismissSelf();
		}
	};
	
	private TimerUtil(Context context, ViewGroup viewRoot) {
		super(context, viewRoot);
	}
	
	/**
	 * A no-op after remove() has nulled the text view, so a tick still queued after cancellation
	 * does nothing; formatting errors are swallowed.
	 */
	private void setTimeToView(long timeIndex) {
		try {
			if (null != mTVTimeEclipse) {
				mTVTimeEclipse.setText(PhoneUtil.getTimeStr(timeIndex, true));
				mTVTimeEclipse.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Guarded by the flag, so a tap and a key release together send only one dismiss and one
	 * broadcast; removing first leaves a single pending dismiss, which runs after the current
	 * click or key dispatch returns.
	 */
	private void dismissSelf() {
		if (bTimerStart) {
			bTimerStart = false;
			mHandler.removeMessages(215);
			mHandler.sendEmptyMessage(215);
			sendBroadcastToClock();
		}
	}
	
	private void sendBroadcastToClock() {
		try {
			Log.i(TAG, "sendBroadcastToClock:com.teltario.deskclock.timer_done");
			Intent it = new Intent("com.teltario.deskclock.timer_done");
			getmContext().sendBroadcast(it);
		} catch (Exception e) {
			Log.i(TAG, "sendBroadcastToClock error");
		}
	}
	
	/**
	 * With a null argument it returns false and keeps any earlier instance; otherwise it replaces
	 * the instance returned by getInstance.
	 */
	public synchronized static boolean init(Context context, ViewGroup viewRoot) {
		if (context == null || viewRoot == null) return false;
		mTimerUtil = new TimerUtil(context, viewRoot);
		return true;
	}
	
	/**
	 * Returns null until init has succeeded.
	 */
	public static TimerUtil getInstance() {
		return mTimerUtil;
	}
	
	/**
	 * Matches actions case-insensitively and ignores a null intent or any other action; a missing
	 * LABEL leaves the label hidden and a missing START_TIME gives -1. It only records state, so
	 * tryToShowOrRemove must be called afterwards.
	 */
	public static void saveInfoFromIntent(Intent intent) {
		String action = (intent == null) ? null : intent.getAction();
		if ("com.teltario.deskclock.timer_start".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);
			bTimerStart = true;
			sLabel = intent.getStringExtra("LABEL");
			sStartTime = intent.getLongExtra("START_TIME", -1);
			Log.i(TAG, "LABEL:" + sLabel + ", START_TIME:" + sStartTime);
		} else if ("com.teltario.deskclock.timerAlert_finish".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);
			bTimerStart = false;
		}
	}
	
	public boolean tryToShowOrRemove() {
		Log.d(TAG, "tryToShowOrRemove:" + bTimerStart);
		if (bTimerStart) {
			show();
		} else {
			remove();
		}
		return bTimerStart;
	}
	
	/**
	 * Inflates the view once and reuses it until remove(); the timer is restarted only after
	 * remove() has cleared it.
	 */
	private void show() {
		try {
			if (null == mTimerView) {
				mTimerView = (TimerView) LayoutInflater.from(getmContext()).inflate(2130903100, getmViewRoot(), false);
				mTimerView.setiDispatchVolKeyUpListener(iDispatchVolKeyUpListener);
				mTVTimeEclipse = mTimerView.getmTVTimeEclipse();
				TextView label = mTimerView.getmTVLabel();
				if (null == sLabel) {
					label.setVisibility(View.INVISIBLE);
				} else {
					label.setText(sLabel);
					label.setVisibility(View.VISIBLE);
				}
				TextView okButton = mTimerView.getmTVOKBtn();
				okButton.setOnClickListener(this);
				// This tag is what the findViewWithTag check below looks for.
				mTimerView.setTag(TAG);
				setViewColorTag(mTimerView);
			}
			if (null == mTimer) {
				// Kept hidden until the first draw, so no stale value flashes.
				mTVTimeEclipse.setVisibility(View.INVISIBLE);
				mTimeIndex = 0L;
				mTimer = new Timer();
				long now = SystemClock.elapsedRealtime();//ms
				long delay = 0L;
				// Example: start 10,000 and now 13,400 give index 3, pastMilli 400 and delay 600,
				// so 3 is drawn at once and the first tick shows 4 when the fifth second begins.
				if(sStartTime != -1 && now>= sStartTime)
				{
					mTimeIndex = (now- sStartTime)/1000l;
					
					long pastMilli = (now- sStartTime)%1000L;
					// Because now >= sStartTime here, this branch means an exact second boundary:
					// start 10,000 and now 13,000 give index 2 and no delay, so the immediate tick
					// shows 3.
					if(pastMilli<=0)
					{
						delay = 0L;
						mTimeIndex= mTimeIndex-1;
					}
					else{
						delay = (1000L - pastMilli);//delay the time until next second
						if(delay<=0)
							delay = 0l;
					}
					
				}else
				{
					// With no start time or one later than now, the index becomes -1, so the
					// immediate first tick shows 0.
					mTimeIndex= mTimeIndex-1;
				}
				// With no delay the first tick fires at once and draws the value, so only the
				// delayed case needs a draw now.
				if(delay>0)
					setTimeToView(mTimeIndex);
				// The task only posts a message, because java.util.Timer runs it on its own
				// thread; the period is 1000 ms after the initial delay.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(213);
					}
					
				}, delay, 1000);
			}
			// Keeps the view from being added twice when show is called again.
			if (null == getmViewRoot().findViewWithTag(TAG)) {
				Log.i(TAG, "add mTimerView");
				getmViewRoot().addView(mTimerView);
			}
			mTimerView.setVisibility(View.VISIBLE);
			// Focus lets key presses reach TimerView.dispatchKeyEvent; the timeout call below is
			// paired with the reset in remove().
			mTimerView.requestFocus();
			CoverMonitor.instance(getmContext()).getMediatorCallBack().setUserActivityCurrentSetTimeOut(-1l, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cancels the timer before removing the view so no new ticks start; once both fields are null,
	 * repeat calls do nothing, and the timeout reset runs only when a view was actually removed.
	 */
	public void remove() {
		try {
			if (null != mTimer) {
				mTimer.cancel();
				mTimer = null;
				mTimeIndex = 0L;
			}
			if (null != mTimerView) {
				Log.i(TAG, "remove mTimerView");
				getmViewRoot().removeView(mTimerView);
				mTimerView = null;
				mTVTimeEclipse = null;
				CoverMonitor.instance(getmContext()).getMediatorCallBack().resetUserActivityCurrentSetTimeOut();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		dismissSelf();
	}
	
}
