/*
 * Shows and removes the alarm view and turns the user's choice into snooze or dismiss broadcasts.
 * saveInfoFromIntent records in static fields whether an alarm is ringing, its snooze length and
 * volume-key action, and tryToShowOrRemove adds or removes the AlarmView to match. A glow-pad
 * trigger or a mapped key reaches snooze or dismiss, which broadcast, clear the ringing flag and
 * post message 23 to remove the view and notify the hide listener. init creates the instance that
 * getInstance returns.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.intf.AbstractEventViewUtil;
import com.teltario.flipcover2.R;

public class AlarmUtil extends AbstractEventViewUtil implements GlowPadViewAlarm.OnTriggerListener{

	private static final String TAG = AlarmUtil.class.getSimpleName();

	/**
	 * These fields are static, so they outlive the instance that init replaces.
	 */
	private static AlarmUtil mAlarmUtil = null;
	private static String sSnoozeLength = null;
	private static boolean bAlarmAlert = false;
	private static String sVolAction = null;

	private GlowPadViewAlarm mGlowPadView = null;

	private AlarmView mAlarmView = null;

	private AlarmUtil(Context context, ViewGroup viewRoot) {
		super(context, viewRoot);
	}

	public boolean tryToShowOrRemove() {
		Log.d(TAG, "tryToShowOrRemove:" + bAlarmAlert);
		if (bAlarmAlert) {
			show();
		} else {
			this.remove();
		}
		return bAlarmAlert;
	}

	private void show() {
		try {
			if (null == mAlarmView) {
				mAlarmView = (AlarmView) LayoutInflater.from(getmContext()).inflate(R.layout.combo_view_alarm, getmViewRoot(),
						false);

				if (null != getmIEventViewTouchListener()) {
					mAlarmView.setIEventViewTouchListener(getmIEventViewTouchListener());
				}

				mAlarmView.setIDispatchKeyUpListener(iDispatchKeyUpListener);

				mGlowPadView = mAlarmView.getmGlowPadView();

				mGlowPadView.setOnTriggerListener(this);

				mAlarmView.setTag(TAG);
				setViewColorTag(mAlarmView);
			}

			// The tag lookup keeps the view from being added to the root twice.
			if (null == getmViewRoot().findViewWithTag(TAG)) {
				Log.i(TAG, "add mAlarmView");
				getmViewRoot().addView(mAlarmView);
			}

			mAlarmView.setVisibility(View.VISIBLE);
			// The timeout set here is undone by resetUserActivityCurrentSetTimeOut in remove.
			CoverMonitor.instance(getmContext()).getMediatorCallBack().setUserActivityCurrentSetTimeOut(-1L, true);
		} catch (Exception e) {

		}
	}

	public void remove() {
		try {
			if (null != mAlarmView) {
				Log.i(TAG, "remove mAlarmView");
				getmViewRoot().removeView(mAlarmView);
				// Nulling both views makes the next show inflate a fresh layout.
				mAlarmView.recyle();
				mGlowPadView = null;
				mAlarmView = null;
				CoverMonitor.instance(getmContext()).getMediatorCallBack().resetUserActivityCurrentSetTimeOut();
			}
		} catch (Exception e) {

		}
	}

	public static void saveInfoFromIntent(Intent intent) {
		// A null intent gives a null action, matching neither branch; other actions leave the
		// state unchanged.
		final String action = (null == intent ? null : intent.getAction());

		if ("com.teltario.voiceagent.START_ALARM".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);
			bAlarmAlert = true;
			sSnoozeLength = intent.getStringExtra("SNOOZE_LENTH");
			sVolAction = intent.getStringExtra("VOL_ACTION");
			Log.i(TAG, "SNOOZE_LENTH:" + sSnoozeLength + ", VOL_ACTION:" + sVolAction);
		} else if ("com.teltario.deskclock.ALARM_DONE".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);
			// Only the ringing flag is cleared; snooze length and volume action stay.
			bAlarmAlert = false;
		}
	}

    private AlarmView.IDispatchVolKeyUpListener iDispatchKeyUpListener = new AlarmView.IDispatchVolKeyUpListener() {

		@Override
		public void onKeyUpAction(int volAction) {
			if (volAction == 1) {
				Log.i(TAG, "onKeyUpAction SNOOZE");
				// Removing first leaves at most one pending message, so repeated key-ups queue a
				// single snooze or dismiss.
				mHandler.removeMessages(24);
				mHandler.sendEmptyMessage(24);
			} else if (volAction == 2) {
				Log.i(TAG, "onKeyUpAction DISMISS");
				mHandler.removeMessages(25);
				mHandler.sendEmptyMessage(25);
			}
		}

		@Override
		public int getKeyUpAction() {
            // "1" maps to snooze and "2" to dismiss; null or any other value gives 0, and
            // AlarmView then lets the keys pass.
            return "1".equalsIgnoreCase(sVolAction) ? 1 : "2".equalsIgnoreCase(sVolAction) ? 2 : 0;
		}
	};

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
	}

	private void snooze() {
		try {
			// Acts only while an alarm is flagged, so a trigger after the first snooze or dismiss
			// does nothing.
			if (bAlarmAlert) {
				Log.d(TAG, "alarm snooze: send broadcase");
				Intent snoozeIntent = new Intent("com.teltario.deskclock.ALARM_SNOOZE");
				getmContext().sendBroadcast(snoozeIntent);

				if (null != sSnoozeLength) {
					int length = 0;
					// A length that does not parse shows as 0 in the toast.
					try {
						length = Integer.parseInt(sSnoozeLength);
					} catch (Exception e) {
					}
					ToastViewUtil.getInstance(getmContext()).show(getmContext().getString(R.string.snoozing, length));
				}
				bAlarmAlert = false;

				mHandler.removeMessages(23);
				mHandler.sendEmptyMessage(23);
			}
		} catch (Exception e) {

		}
	}

	private void dismiss() {
		try {
			if (bAlarmAlert) {
				Log.d(TAG, "alarm dismiss: send broadcase");
				Intent dismissIntent = new Intent("com.teltario.deskclock.ALARM_DISMISS");
				getmContext().sendBroadcast(dismissIntent);
				bAlarmAlert = false;

				mHandler.removeMessages(23);
				mHandler.sendEmptyMessage(23);
			}
		} catch (Exception e) {

		}
	}

	// Messages: 23 hides the view, 24 snoozes, 25 dismisses
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 23:
				Log.d(TAG, "MSG_TRIGGER_HIDE_LISTENER");
				// remove runs first, so the view is already gone when onHide is called.
				remove();
				if (null != AlarmUtil.this.getmIEventViewHideListener()) {
					AlarmUtil.this.getmIEventViewHideListener().onHide();
				}
				removeMessages(23);
				break;
            case 24:
                snooze();
                removeMessages(24);
                break;

            case 25:
                dismiss();
                removeMessages(25);
                break;

			}
		}

	};

	/**
	 * Each successful call replaces the instance; null arguments return false and keep the
	 * previous one, and getInstance returns null before the first success.
	 */
	public static synchronized boolean init(Context context, ViewGroup viewRoot) {
		if (null == context || null == viewRoot) {
			return false;
		}

		mAlarmUtil = new AlarmUtil(context, viewRoot);

		return true;
	}

	public static AlarmUtil getInstance() {
		return mAlarmUtil;
	}

	@Override
	public void onTrigger(View v, int target) {
		// Targets other than the snooze and dismiss drawables are ignored.
		final int resId = mGlowPadView.getResourceIdForTarget(target);
		switch (resId) {
		case R.drawable.ic_alarm_snooze:
			snooze();
			break;

		case R.drawable.ic_alarm_dismiss:
			dismiss();
			break;
		}

	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

}
