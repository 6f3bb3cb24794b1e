/*
 * Drives the call panel shown on the flip cover for incoming, outgoing and ongoing calls. Static
 * fields hold the call state and caller details: saveInfoFromIntent and initStateOnce write them,
 * and they outlive both the singleton and its views. showOrUpdate inflates and binds the panel
 * once, then on each call picks the ringing or talking layout, runs the elapsed-time ticker and
 * sets the cover timeout. Answer, reject and end gestures update the state and send a request to
 * the phone side. Hiding posts a message to the handler, which calls remove and then notifies the
 * hide listener.
 */
package com.teltario.flipcover.view.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.UserImageUtils;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.clock.calls.ContactUtils;
import com.teltario.flipcover.view.clock.calls.SimUtils;
import com.teltario.flipcover.view.intf.AbstractEventViewUtil;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneUtil extends AbstractEventViewUtil implements
		View.OnClickListener, GlowPadViewPhone.OnTriggerListener,
		PhoneHandUpView.onUserMoveListener {

	private static final String TAG = PhoneUtil.class.getSimpleName();

	/**
	 * Replaced by each successful init; getInstance returns null until init has run with a
	 * non-null context and root.
	 */
	private static PhoneUtil mPhoneUtil = null;

	/**
	 * Rejects a null context or root without touching the existing instance, so a failed init
	 * keeps the previous singleton.
	 */
	public static synchronized boolean init(Context context,
			ViewGroup viewRoot) {
		if (context != null && viewRoot != null) {
			mPhoneUtil = new PhoneUtil(context, viewRoot);
			return true;
		}
		return false;
	}

	public static PhoneUtil getInstance() {
		return mPhoneUtil;
	}

	private SettingCommonUtil mSettingCommonUtil = null;

	private PhoneUtil(Context context, ViewGroup viewRoot) {
		super(context, viewRoot);
		mSettingCommonUtil = SettingCommonUtil.getInstance(context);
	}

	private PhoneView mPhoneView = null;

	/**
	 * Caller details are static so they survive remove() and re-init; only remove() clears them,
	 * and only when telephony reports idle. Missing extras leave -1 or null, and showOrUpdate
	 * treats those as "not present".
	 */
	private static String mCallerName = null;
	private static String mCallerNumber = null;
	private static String mCallerPhotoUri = null;
	private static long mContactId = -1;
	private static String mTagName = null;
	private static int mTagTimes = -1;
	private static int mTagStatus = -1;
	private static int mSlotId = -1;

	private static String mSpecialSource = null;

	/**
	 * Elapsed-realtime ms taken when the answer completes; the talk timer counts whole seconds
	 * from this point.
	 */
	private static long mFirstConnectedTime = 0;
	private static boolean isInTalking = false;

	/**
	 * The panel's own idea of the call state, using TelephonyManager constants. Broadcast actions
	 * and the user's gestures set it, and showOrUpdate reads it to choose the ringing or talking
	 * layout.
	 */
	private static int mPreState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Makes initStateOnce read the telephony state only on its first call per process.
	 */
	private static boolean stateInit = false;

	private ImageView mImageViewBig = null;
	private CircleImageView mCircleImageViewSmall = null;
	private ImageView mImageViewPhotoBgSmall = null;
	private ImageView mImageViewPhotoSmall = null;
	private GlowPadViewPhone mGlowPadView = null;
	private ViewGroup mViewGroupIncommingRoot = null;
	private ViewGroup mViewGroupTalkingRoot = null;

	private TextView mTextViewCallerNameIncomming = null;
	private TextView mTextViewCallerTagTimesIncomming = null;
	private TextView mTextViewCallerNumberIncomming = null;
	private ViewGroup mViewGroupCallerNameIncommingRoot = null;

	private ViewGroup mViewGroupCallerNameTalkingRoot = null;
	private TextView mTextViewCallerNameTalking = null;
	private TextView mTextViewCallerTagTimesTalking = null;
	private TextView mTextViewCallerNumberTalking = null;
	private TextView mTextViewCallTimeEclipseTalking = null;

	private TextView mTextViewSIMInfo = null;
	private TextView mTextViewOperatorName = null;

	private Chronometer mTimeChronometer = null;
	private ImageView mImageViewEndCallBtn = null;

	private Drawable mDrawablePhoto = null;

	/**
	 * mTimer ticks once per second on its own thread; mTimeIndex is the number of seconds the talk
	 * label shows.
	 */
	private Timer mTimer = null;
	private long mTimeIndex = 0;
	/**
	 * The timer thread posts tick messages here, so label and view changes run on the looper this
	 * handler was created on, not on the timer thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:
				Log.i(TAG, "MSG_SHOW_OR_UPDATE_VIEW");
				PhoneUtil.this.showOrUpdate();
				break;
			// Hide path, also used by reject and end: tear down the panel, notify the listener,
			// then drop any further queued hide messages so the listener is told once per batch.
			case 26:
				Log.d(TAG, "MSG_TRIGGER_HIDE_LISTENER");
				PhoneUtil.this.remove();
				if (getmIEventViewHideListener() != null) {
					getmIEventViewHideListener().onHide();
				}
				this.removeMessages(26);
				break;
			case 24:
				Log.i(TAG, "MSG_START_CHRONOMETER");
				try {
					if (mTimeChronometer != null) {
						mTimeChronometer.stop();
						mTimeChronometer.setBase(SystemClock.elapsedRealtime());
						mTimeChronometer.start();
						mTimeChronometer.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
				break;
			case 25:
				Log.i(TAG, "MSG_STOP_CHRONOMETER");
				try {
					if (mTimeChronometer != null) {
						mTimeChronometer.setVisibility(View.INVISIBLE);
						mTimeChronometer.stop();
						mTimeChronometer.setBase(SystemClock.elapsedRealtime());
					}
				} catch (Exception e) {
				}
				break;
			// mTimeIndex starts one second behind or aligned by showOrUpdate, so the first tick
			// shows the current whole second.
			case 23:
				// one second of the call timer has passed
				mTimeIndex++;
				setTimeToView(mTimeIndex);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Pads to two digits: 7 gives "07", 42 gives "42", and any negative value gives "00".
	 */
	private static final String getTimeFormartStr(long value) {
		String result = null;
		if (value >= 10) {
			result = String.valueOf(value);
		} else if (value >= 0) {
			result = "0" + String.valueOf(value);
		} else {
			result = "00";
		}
		return result;
	}

	/**
	 * Splits seconds into h:m:s. For 3725 s this is 1 h, (3725-3600)/60 = 2 min and 5 s, giving
	 * "01:02:05". For 125 s it gives "02:05", or "00:02:05" when the long form is requested.
	 * Negative input gives the all-zero form of the chosen length.
	 */
	public static String getTimeStr(long timeSecond, boolean renturnLongStr) {
		String timeStr = null;
		if (timeSecond >= 0) {
			long hour = timeSecond / 3600;
			long minute = (timeSecond - hour * 3600) / 60;
			long sencond = timeSecond % 60;
			String hstr = null;
			String mstr = getTimeFormartStr(minute);
			String sstr = getTimeFormartStr(sencond);

			if (hour > 0) {
				hstr = getTimeFormartStr(hour);
			} else if (renturnLongStr) {
				hstr = "00";
			}

			if (hstr == null) {
				timeStr = mstr;
			} else {
				timeStr = hstr + ":" + mstr;
			}
			timeStr = timeStr + ":" + sstr;
		} else {
			if (renturnLongStr) {
				timeStr = "00:00:00";
			} else {
				timeStr = "00:00";
			}
		}
		return timeStr;
	}

	/**
	 * Writes the short mm:ss (or h:mm:ss) form and makes the label visible; it does nothing once
	 * remove() has nulled the label.
	 */
	private void setTimeToView(long timeIndex) {
		try {
			if (mTextViewCallTimeEclipseTalking != null) {
				mTextViewCallTimeEclipseTalking.setText(getTimeStr(timeIndex,
						false));
				mTextViewCallTimeEclipseTalking.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Seeds mPreState from the live telephony state. A ringing reading keeps OFFHOOK if a call was
	 * already marked connected, so a second incoming call does not flip the panel back to the
	 * ringing layout.
	 */
	public static void initStateOnce(Context context) {
		if (!stateInit) {
			int callState = getCallStateInt(context);
			try {
				if (callState == TelephonyManager.CALL_STATE_RINGING) {
					if (mPreState == TelephonyManager.CALL_STATE_OFFHOOK) {
						Log.i(TAG, "getCallState: CALL_STATE_OFFHOOK");
						mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
					} else {
						Log.i(TAG, "getCallState: CALL_STATE_RINGING");
						mPreState = TelephonyManager.CALL_STATE_RINGING;
					}
				} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
					Log.i(TAG, "getCallState: CALL_STATE_OFFHOOK");
					mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
				} else if (callState == TelephonyManager.CALL_STATE_IDLE) {
					Log.i(TAG, "getCallState: CALL_STATE_IDLE");
					mPreState = TelephonyManager.CALL_STATE_IDLE;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			stateInit = true;
		}
	}

	/**
	 * Single-SIM devices use the plain call state. Multi-SIM devices query the state with argument
	 * 1 and fall back to the default query when that reports idle, so activity on either is seen.
	 * Any failure reports idle.
	 */
	private static int getCallStateInt(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				if (!tm.isMultiSimEnabled()) {
					return tm.getCallState();
				} else {
					int callState = tm
							.getCallState(1);
					if (callState == TelephonyManager.CALL_STATE_IDLE) {
						callState = tm.getCallState();
					}
					return callState;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TelephonyManager.CALL_STATE_IDLE;
		}
		return TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Only the first call after remove() inflates and binds caller data. Later calls skip that
	 * block and only re-attach, switch layouts, manage the timer and set the timeout, so new
	 * caller data shows only after a remove/show cycle.
	 */
	private void showOrUpdate() {
		try {
			if (mPhoneView == null) {
				mPhoneView = (PhoneView) LayoutInflater.from(getmContext())
						.inflate(R.layout.phone_user_layout, getmViewRoot(),
								false);
				if(getmIEventViewTouchListener()!=null){
					mPhoneView.setIEventViewTouchListener(getmIEventViewTouchListener());
				}
				mPhoneView.setmSlideToEndCallListener(this);
				mImageViewBig = mPhoneView.getmImageViewBig();
				mCircleImageViewSmall = mPhoneView.getmCircleImageViewSmall();
				mImageViewPhotoBgSmall = mPhoneView.getmImageViewPhotoBgSmall();
				mImageViewPhotoSmall = mPhoneView.getmImageViewPhotoSmall();
				mGlowPadView = mPhoneView.getmGlowPadView();
				mGlowPadView.setOnTriggerListener(this);

				mTextViewSIMInfo = mPhoneView.getmTextViewSIMInfo();
				mTextViewOperatorName = mPhoneView.getmTextViewOperatorName();

				String operatorName = null;
				Resources resources = getmContext().getResources();

				// SIM info is shown only for slot 0 or 1 with a known operator name; otherwise
				// both labels stay INVISIBLE and keep their space.
				if (mSlotId == 0 || mSlotId == 1 ) {
					operatorName = SimUtils.getOperatorNameBySimIndex(
							getmContext(), mSlotId);
				}

				if(operatorName!=null && (mSlotId==0 || mSlotId==1)){

					if (mSlotId == 0) {
						mTextViewSIMInfo
						.setCompoundDrawablesRelativeWithIntrinsicBounds(
								resources.getDrawable(R.drawable.phone_ic_sim_1_normal),
								null, null, null);
					} else {
						mTextViewSIMInfo
						.setCompoundDrawablesRelativeWithIntrinsicBounds(
								resources.getDrawable(R.drawable.phone_ic_sim_2_normal),
								null, null, null);
					}
					mTextViewSIMInfo.setText(SimUtils.getSlotNameSubscription(getmContext(), mSlotId));
					mTextViewSIMInfo.setCompoundDrawablePadding((int) resources
							.getDimension(R.dimen.image_icon_dimen));

					mTextViewOperatorName.setText(operatorName);
					mTextViewSIMInfo.setVisibility(View.VISIBLE);
					mTextViewOperatorName.setVisibility(View.VISIBLE);
				}else{
					mTextViewSIMInfo.setVisibility(View.INVISIBLE);
					mTextViewOperatorName.setVisibility(View.INVISIBLE);
				}

				mViewGroupIncommingRoot = mPhoneView
						.getmViewGroupIncommingRoot();
				mViewGroupTalkingRoot = mPhoneView.getmViewGroupTalkingRoot();

				mTextViewCallerNameIncomming = mPhoneView
						.getmTextViewCallerNameIncomming();
				mTextViewCallerTagTimesIncomming = mPhoneView
						.getmTextViewCallerTagTimesIncomming();
				mTextViewCallerNumberIncomming = mPhoneView
						.getmTextViewCallerNumberIncomming();

				mViewGroupCallerNameIncommingRoot = mPhoneView
						.getmViewGroupCallerNameIncommingRoot();
				mViewGroupCallerNameTalkingRoot = mPhoneView
						.getmViewGroupCallerNameTalkingRoot();
				mTextViewCallerNameTalking = mPhoneView
						.getmTextViewCallerNameTalking();
				mTextViewCallerTagTimesTalking = mPhoneView
						.getmTextViewCallerTagTimesTalking();
				mTextViewCallerNumberTalking = mPhoneView
						.getmTextViewCallerNumberTalking();
				mTextViewCallTimeEclipseTalking = mPhoneView
						.getmTextViewCallTimeEclipseTalking();

				mTextViewCallTimeEclipseTalking.setVisibility(View.INVISIBLE);

				mTimeChronometer = mPhoneView.getmTimeChronometer();
				mTimeChronometer.setBase(SystemClock.elapsedRealtime());
				mTimeChronometer.setVisibility(View.GONE);

				mImageViewEndCallBtn = mPhoneView.getmImageViewEndCallBtn();
				mImageViewEndCallBtn.setOnClickListener(this);
				// This tag is what the findViewWithTag check below uses to avoid adding the panel
				// to the root twice.
				mPhoneView.setTag(TAG);

				// Name precedence: tag name, then contact name, then the cloud-notify text when
				// any tag status was supplied. Blank or whitespace-only results hide both name
				// rows.
				String tmpName = null;
				if (mTagName != null) {
					tmpName = mTagName;
				} else if (mCallerName != null) {
					tmpName = mCallerName;
				} else if (mTagStatus != -1) {
					tmpName = resources.getString(R.string.cloud_notify);
				}

				if (tmpName == null || TextUtils.isEmpty(tmpName.trim())) {
					mTextViewCallerNameIncomming.setText("");
					mTextViewCallerNameTalking.setText("");
					mViewGroupCallerNameIncommingRoot.setVisibility(View.GONE);
					mViewGroupCallerNameTalkingRoot.setVisibility(View.GONE);

				} else {
					mTextViewCallerNameIncomming.setText(tmpName);
					mTextViewCallerNameTalking.setText(tmpName);
					mViewGroupCallerNameIncommingRoot.setVisibility(View.VISIBLE);
					mViewGroupCallerNameTalkingRoot.setVisibility(View.VISIBLE);
				}

				// The VIP icon is drawn next to the number, so for a VIP with no number the number
				// views stay visible but empty to keep the icon on screen.
				boolean isVip = ContactUtils.isVIP(getmContext(), mContactId);
				if (isVip) {
					Drawable vipDrawable = resources.getDrawable(R.drawable.coverpanel_ic_vip);
					mTextViewCallerNumberIncomming
							.setCompoundDrawablesWithIntrinsicBounds(
									vipDrawable, null, null, null);
					mTextViewCallerNumberTalking
							.setCompoundDrawablesWithIntrinsicBounds(
									vipDrawable, null, null, null);
				}

				if (mCallerNumber != null) {
					mTextViewCallerNumberIncomming.setText(mCallerNumber);
					mTextViewCallerNumberTalking.setText(mCallerNumber);
					mTextViewCallerNumberIncomming.setVisibility(View.VISIBLE);
					mTextViewCallerNumberTalking.setVisibility(View.VISIBLE);
				} else {
					mTextViewCallerNumberIncomming.setText("");
					mTextViewCallerNumberTalking.setText("");
					int showOrGone = (isVip) ? View.VISIBLE : View.GONE;
					mTextViewCallerNumberIncomming.setVisibility(showOrGone);
					mTextViewCallerNumberTalking.setVisibility(showOrGone);
				}

				// default cover
				int photoSmall = R.drawable.coverpanel_ic_unknown;
				int callerNameColor = R.color.incoming_call_unknown_caller_name_color;
				int circleColorTmp = R.color.incoming_call_unknown_caller_circle_color;

				// The tag status picks the fallback avatar, the circle colour and, for statuses 0
				// and 1 only, the name colour and counter background. Any other value keeps the
				// unknown-caller defaults.
				switch (mTagStatus) {
				case 0:
					// spam
					photoSmall = R.drawable.coverpanel_ic_spam_match;
					circleColorTmp = R.color.incoming_call_spam_tag_circle_color;
					callerNameColor = R.color.incoming_call_spam_tag_caller_name_color;

					mTextViewCallerTagTimesIncomming.setBackgroundResource(R.drawable.bg_spam_match_times);
					mTextViewCallerTagTimesTalking.setBackgroundResource(R.drawable.bg_spam_match_times);
					break;
				case 1:
					// 工作标签
					photoSmall = R.drawable.coverpanel_ic_work_match;
					circleColorTmp = R.color.incoming_call_friend_tag_circle_color;
					callerNameColor = R.color.incoming_call_friend_tag_caller_name_color;

					mTextViewCallerTagTimesIncomming.setBackgroundResource(R.drawable.bg_friend_match_times);
					mTextViewCallerTagTimesTalking.setBackgroundResource(R.drawable.bg_friend_match_times);
					break;
				case 4:
					// 朋友标签
					photoSmall = R.drawable.coverpanel_ic_friend_match;
					circleColorTmp = R.color.incoming_call_family_tag_circle_color;
					break;
				case 5:
					// 同事标签
					photoSmall = R.drawable.coverpanel_ic_colleague_match;
					circleColorTmp = R.color.incoming_call_colleague_tag_circle_color;
					break;
				default:
					break;
				}
				// VIP overrides the avatar and circle colour chosen by the tag status, but not the
				// name colour.
				if (isVip) {
					photoSmall = R.drawable.coverpanel_ic_vip_match;
					circleColorTmp = R.color.incoming_call_vip_tag_circle_color;
				}

				int circleColor = resources.getColor(circleColorTmp);
				setViewColorTag(mPhoneView, new int[]{circleColor,circleColor});
				
				mTextViewCallerNameIncomming.setTextColor(resources
						.getColor(callerNameColor));
				mTextViewCallerNameTalking.setTextColor(resources
						.getColor(callerNameColor));

				// The counter appears only when a name colour other than the unknown one was
				// chosen (statuses 0 and 1) and the count is positive; the -1 default hides it.
				if (callerNameColor != R.color.incoming_call_unknown_caller_name_color
						&& mTagTimes > 0) {

					mTextViewCallerTagTimesIncomming.setText(Integer
							.toString(mTagTimes));
					mTextViewCallerTagTimesTalking.setText(Integer
							.toString(mTagTimes));

					mTextViewCallerTagTimesIncomming.setVisibility(View.VISIBLE);
					mTextViewCallerTagTimesTalking.setVisibility(View.VISIBLE);

				} else {

					mTextViewCallerTagTimesIncomming.setVisibility(View.GONE);
					mTextViewCallerTagTimesTalking.setVisibility(View.GONE);
				}

				// Drawable photo
				if (mDrawablePhoto != null) {
					// The old photo's callback is cleared before the reference is replaced, so it
					// no longer points at a view.
					mDrawablePhoto.setCallback(null);
					mDrawablePhoto = null;
				}

				// For the iPeen source the contact photo is never loaded: no blurred background,
				// and the fixed iPeen avatar is used in the circle.
				boolean isIpeen = mSpecialSource != null && "iPeen"
						.equalsIgnoreCase(mSpecialSource);

				if (!isIpeen && mCallerPhotoUri != null) {
					mDrawablePhoto = getPhotoDrawable(mCallerPhotoUri);
				}

				if (mDrawablePhoto != null) {
					Log.i(TAG, "mDrawablePhoto!=null");
					DisplayMetrics metric = new DisplayMetrics();
					WindowManager wm = (WindowManager) getmContext()
							.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metric);

					// The blur is square, with its side equal to the screen width minus the
					// cover's left and right insets; for example, 1080 px minus 60 px on each side
					// gives 960x960.
					int width = metric.widthPixels
							- ViewUtil.coverLeft(getmContext())
							- ViewUtil.coverRight(getmContext());
					Log.i(TAG, "width:" + width);
					mImageViewBig.setImageDrawable(UserImageUtils
							.imageBlurFilter(resources, mDrawablePhoto, width,
									width));
					// background transparent
					mImageViewBig.setAlpha(0.6f);
					mImageViewBig.setVisibility(View.VISIBLE);
				} else {
					Log.i(TAG, "mDrawablePhoto==null");
					mImageViewBig.setVisibility(View.GONE);
				}

				// The circle shows the contact photo when one was loaded, otherwise the tag or VIP
				// fallback chosen above.
				if (isIpeen) {
					mDrawablePhoto = resources
							.getDrawable(R.drawable.coverpanel_ic_ipeen_match);
				} else {

					if (mDrawablePhoto == null) {
						mDrawablePhoto = resources.getDrawable(photoSmall);
					}
				}

				mCircleImageViewSmall.setOuterCircle(true);
				mCircleImageViewSmall.setCircleColor(circleColor);
				mCircleImageViewSmall.setCircleRange(resources
						.getDimensionPixelSize(R.dimen.circle_image_size));
				mCircleImageViewSmall.setImageDrawable(mDrawablePhoto);
				mCircleImageViewSmall.setVisibility(View.VISIBLE);

				mImageViewPhotoBgSmall.setImageDrawable(null);
				mImageViewPhotoBgSmall.setVisibility(View.GONE);

				mImageViewPhotoSmall.setImageDrawable(null);
				mImageViewPhotoSmall.setVisibility(View.GONE);

			}
			if (getmViewRoot().findViewWithTag(TAG) == null) {
				Log.i(TAG, "add mPhoneView");
				getmViewRoot().addView(mPhoneView);
			} else {
				Log.i(TAG, "mPhoneView was added");
			}

			// Any state other than ringing, including idle, shows the talking layout.
			if (mPreState == TelephonyManager.CALL_STATE_RINGING) {
				mViewGroupIncommingRoot.setVisibility(View.VISIBLE);
				mViewGroupTalkingRoot.setVisibility(View.GONE);
			} else {
				mViewGroupIncommingRoot.setVisibility(View.GONE);
				mViewGroupTalkingRoot.setVisibility(View.VISIBLE);
			}

			mPhoneView.setVisibility(View.VISIBLE);
			// The timer is created only once per talking period. A later update while still
			// talking keeps the running timer instead of restarting the count.
			if (isInTalking) {
				if (mTimer == null) {
					mTextViewCallTimeEclipseTalking.setVisibility(View.INVISIBLE);
					mTimeIndex = 0;

					mTimer = new Timer();
					long currentTime = SystemClock.elapsedRealtime();
					long timeUtilNextSecond = 0;
					// Aligns ticks to whole seconds since connection. At 12 345 ms: index 12,
					// "00:12" shown now, first tick after 655 ms gives 13. At exactly 12 000 ms:
					// index 11, tick at once gives 12. If the clock reads before the connect time:
					// index -1, tick at once gives 0.
					if (currentTime >= mFirstConnectedTime) {
						mTimeIndex = (currentTime - mFirstConnectedTime) / 1000;
						long pastMilli = (currentTime - mFirstConnectedTime) % 1000;
						if (pastMilli <= 0) {
							timeUtilNextSecond = 0;
							mTimeIndex -= 1;
						} else {
							timeUtilNextSecond = 1000 - pastMilli;
							if (timeUtilNextSecond <= 0) {
								timeUtilNextSecond = 0;
							}
						}
					} else {
						mTimeIndex -= 1;
					}

					if (timeUtilNextSecond > 0) {
						setTimeToView(mTimeIndex);
					}

					mTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(23);
						}
					}, timeUtilNextSecond, 1000);
				}
			} else {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
					mTimeIndex = 0;
				}
				mTextViewCallTimeEclipseTalking.setVisibility(View.INVISIBLE);
			}

			// While ringing and not talking, -1 is passed as the timeout; in every other case it
			// is 5000 ms.
			CoverMonitor
					.instance(getmContext())
					.getMediatorCallBack()
					.setUserActivityCurrentSetTimeOut(
							(!isInTalking && mPreState == TelephonyManager.CALL_STATE_RINGING) ? -1
									: 5 * 1000, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the panel for OFFHOOK or RINGING and removes it for any other state; it returns
	 * whether the panel was shown.
	 */
	public boolean tryToShowOrRemove() {
		boolean result = mPreState == TelephonyManager.CALL_STATE_OFFHOOK || mPreState == TelephonyManager.CALL_STATE_RINGING;
		Log.i(TAG, "tryToShowOrRemove:" + result);
		if (result) {
			showOrUpdate();
		} else {
			remove();
		}
		return result;
	}

	/**
	 * Stops the ticker and chronometer, detaches the panel and nulls the view references. That
	 * makes the next showOrUpdate inflate and bind again. Failures are swallowed so that hiding
	 * never throws.
	 */
	public void remove() {
		try {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
				mTimeIndex = 0;
			}
		} catch (Exception e) {
		}
		try {
			if (mPhoneView != null) {
				Log.i(TAG, "remove mPhoneView");
				try {
					if (mTimeChronometer != null) {
						mTimeChronometer.stop();
						mTimeChronometer.setBase(SystemClock.elapsedRealtime());
						// Destroied TimeChronometer
						mTimeChronometer = null;
					}
				} catch (Exception e) {
					// Destroied TimeChronometer
					mTimeChronometer = null;
				}

				getmViewRoot().removeView(mPhoneView);
				mPhoneView.recyle();

				mImageViewBig = null;
				mCircleImageViewSmall = null;
				mImageViewPhotoBgSmall = null;
				mImageViewPhotoSmall = null;
				mGlowPadView = null;
				mViewGroupIncommingRoot = null;
				mViewGroupTalkingRoot = null;

				mTextViewCallerNameIncomming = null;
				mTextViewCallerTagTimesIncomming = null;
				mTextViewCallerNumberIncomming = null;

				mTextViewCallerNameTalking = null;
				mTextViewCallerTagTimesTalking = null;
				mTextViewCallerNumberTalking = null;
				mTextViewCallTimeEclipseTalking = null;

				mImageViewEndCallBtn = null;
				mPhoneView = null;
				// Caller data is kept while telephony still reports a call, so hiding mid-call and
				// showing again restores the same caller. It is cleared only once the line is
				// idle.
				if (getCallStateInt(getmContext()) == TelephonyManager.CALL_STATE_IDLE) {

					Log.d(TAG,"reset all data");

					mCallerName = null;
					mCallerNumber = null;
					mCallerPhotoUri = null;
					mContactId = -1;
					mTagName = null;
					mTagTimes = -1;
					mTagStatus = -1;
					mSlotId = -1;

					mSpecialSource = null;

					if (mDrawablePhoto != null) {
						mDrawablePhoto.setCallback(null);
						mDrawablePhoto = null;
					}
				}
				CoverMonitor.instance(getmContext()).getMediatorCallBack()
						.resetUserActivityCurrentSetTimeOut();
			} else {
				Log.i(TAG, "mPhoneView was removed");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the contact photo at full resolution, preferring the high-res image, and decodes it
	 * into a Drawable. It returns null when there is no stream or anything throws, which makes the
	 * caller fall back to the tag avatar.
	 */
	private Drawable getPhotoDrawable(String photoUri) {
		Drawable photoDrawable = null;
		try {

			Uri contactUri = Uri.parse(photoUri);

			InputStream inputStream = null;

			try {
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
						getmContext().getContentResolver(), contactUri, true);
			} catch (Exception e) {
				Log.e(TAG, "getPhotoDrawable(): Error opening photo input stream", e);
			}

			if (inputStream == null || contactUri == null) {
				Log.d(TAG, "getPhotoDrawable(): Problem with image for image URI: "
						+ contactUri + ", using default image.");
			} else {
				photoDrawable = Drawable.createFromStream(inputStream,
						contactUri.toString());
				inputStream.close();
				Log.d(TAG, "getPhotoDrawable(): Loading image: " + photoDrawable
						+ ", image URI: " + contactUri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			photoDrawable = null;
		}
		return photoDrawable;
	}

	/**
	 * Maps the phone side's broadcast actions onto mPreState, the caller fields and the talk timer
	 * inputs. Unknown actions and a null intent change nothing.
	 */
	public static void saveInfoFromIntent(Intent intent) {

		String action = (intent == null) ? null : intent.getAction();

		if ("phone_incoming".equalsIgnoreCase(action)){
			Log.i(TAG, "action:" + action);
			// An incoming call while already connected keeps OFFHOOK and does not read the new
			// extras, so the panel keeps the connected caller's details.
			if(mPreState==TelephonyManager.CALL_STATE_OFFHOOK){
				mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
				Log.i(TAG, "mPreState: CALL_STATE_OFFHOOK");
			} else{
				getValue(intent);
				mPreState = TelephonyManager.CALL_STATE_RINGING;
				Log.i(TAG, "mPreState: CALL_STATE_RINGING");
			}

		} else if ("phone_answer_complete".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);

			mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
			Log.i(TAG, "mPreState: CALL_STATE_OFFHOOK");
			// The only place the connection time and talking flag are set. The outgoing path marks
			// OFFHOOK without starting the talk timer.
			mFirstConnectedTime = SystemClock.elapsedRealtime();
			isInTalking = true;
		} else if ("phone_reject_complete".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);

			mPreState = TelephonyManager.CALL_STATE_IDLE;
			Log.i(TAG, "mPreState: CALL_STATE_IDLE");
			isInTalking = false;

		} else if ("phone_end_complete".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);

			mPreState = TelephonyManager.CALL_STATE_IDLE;
			Log.i(TAG, "mPreState: CALL_STATE_IDLE");
			isInTalking = false;

		} else if ("phone_outgoing".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);
			getValue(intent);
			mSpecialSource = getValueString(intent, "special_source");

			mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
			Log.i(TAG, "mPreState: CALL_STATE_OFFHOOK");

		} else if ("phone_outgoing_call_fail".equalsIgnoreCase(action)) {
			Log.i(TAG, "action:" + action);

			mPreState = TelephonyManager.CALL_STATE_IDLE;
			Log.i(TAG, "mPreState: CALL_STATE_IDLE");

			isInTalking = false;

		}

	}

	/**
	 * Each missing or unreadable extra becomes -1 or null; showOrUpdate treats these as absent
	 * (slot outside 0/1, no tag status, no counter).
	 */
	private static void getValue(Intent intent) {
		if (intent != null) {

			try {
				mContactId = intent.getLongExtra("contactId", -1);
			} catch (Exception e) {
				mContactId = -1;
			}
			Log.i(TAG, "getValue: mContactId=" + mContactId);

			mCallerName = getValueString(intent, "name");
			mCallerNumber = getValueString(intent, "number");
			mCallerPhotoUri = getValueString(intent, "photo_uri");
			mTagName = getValueString(intent, "tag_name");
			mTagTimes = getValueInt(intent, "tag_times");
			mTagStatus = getValueInt(intent, "tag_status");
			mSlotId = getValueInt(intent, "slotId");
		}
	}

	/**
	 * Returns -1 both for a missing key and for a read that throws.
	 */
	private static int getValueInt(Intent intent, final String tag) {
		int result = -1;
		try {

			result = intent.getIntExtra(tag, -1);
		} catch (Exception e) {
		}
		Log.i(TAG, "getValueInt:" + tag + "=" + result);
		return result;
	}

	private static String getValueString(Intent intent, final String tag) {
		String result = null;
		try {
			result = intent.getStringExtra(tag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(TAG, "getValueString(" + tag + ")=null:" + (result == null));
		return result;
	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
	}

	/**
	 * Target 0 answers: the state is set and the panel redrawn before the request is sent, so the
	 * talking layout appears at once. Target 2 rejects and hides through the handler. Other
	 * targets are ignored.
	 */
	@Override
	public void onTrigger(View v, int target) {
		switch (target) {
		case 0:
			mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
			showOrUpdate();

			sendBroadcastToPhone("phone_answer");
			break;
		case 2:
			mPreState = TelephonyManager.CALL_STATE_IDLE;
			sendBroadcastToPhone("phone_reject");

			mHandler.sendEmptyMessage(26);
			break;

		default:
			break;
		}
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

	@Override
	public void onFinishFinalAnimation() {
	}

	/**
	 * The owner user, or the case where the settings helper is absent, sends a plain broadcast
	 * with the action name. Other users go through the mediator command channel, with answer, end
	 * and reject mapped to commands 2, 3 and 4. Any other action is dropped there.
	 */
	private void sendBroadcastToPhone(String action) {
		try {
			Log.d(TAG, "sendBroadcastToPhone(): action = " + action);

			if (mSettingCommonUtil == null || mSettingCommonUtil.isOwner()) {

				Intent intent = new Intent(action);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getmContext().sendBroadcast(intent);
				Log.d(TAG, "local sendBroadcastToPhone: " + action);

			} else {
				// non-owner users go through the framework command channel
				if ("phone_answer".equals(action)) {
					CoverMonitor.instance(getmContext()).getMediatorCallBack()
							.execCmd(2, null);

				} else if ("phone_end".equals(action)) {
					CoverMonitor.instance(getmContext()).getMediatorCallBack()
							.execCmd(3, null);

				} else if ("phone_reject".equals(action)) {
					CoverMonitor.instance(getmContext()).getMediatorCallBack()
							.execCmd(4, null);

				} else {
					// ignore
					Log.d(TAG, "sendBroadcastToPhone fail: " + action);
					return;
				}

				Log.d(TAG, "framework sendBroadcastToPhone: " + action);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the end-call button is wired to this listener, and the id check keeps other views from
	 * ending the call.
	 */
	@Override
	public void onClick(View v) {
		if (mImageViewEndCallBtn != null && v != null
				&& v.getId() == mImageViewEndCallBtn.getId()) {

			endCall();
		}
	}

	/**
	 * Marks the state idle before the request is sent, then hides through the handler like a
	 * reject.
	 */
	private void endCall() {
		mPreState = TelephonyManager.CALL_STATE_IDLE;
		sendBroadcastToPhone("phone_end");

		mHandler.sendEmptyMessage(26);
	}

	/**
	 * The slide-to-end gesture on the panel ends the call exactly like the end button.
	 */
	@Override
	public void onUserMove() {
		endCall();
	}
}
