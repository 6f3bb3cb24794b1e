/*
 * A flip-cover page that plays a magic 8-ball: releasing a tap on the ball or the answer area, or
 * shaking the device, runs a chain of view animations that ends by showing one of eight answer
 * strings and vibrating. The chain is driven by the animation listeners. The ball animation hands
 * off to the answer-background moves, whose end picks and shows the answer and starts the text
 * animation, and that animation's end frees the view for the next round. isAnimBusy is set when
 * the ball animation starts and cleared when the text animation ends, so any request made in
 * between is dropped. Shakes arrive from UserSensorShakeDetector through a Handler and count only
 * when mCurTag is empty or matches this page's tag; the detector and mCall are active only while
 * the view is attached.
 */
package com.teltario.flipcover.view.magic8ball;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.view.pager.PagerAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Magic8BallView extends FrameLayout implements View.OnTouchListener,
		UserSensorShakeDetector.OnDeviceShakeListener {
	private static final String TAG = Magic8BallView.class.getName();

	private View mBallTextLayout, mBallTextStrokeBKView, mBallTextPureLayout,
			mBallTextCircleBKView, mBallLayout, mBall_Around;
	private ImageView mBall;

	private TextView mBallTextTouch, mBallTextHeadView, mBallTextView;

	private Animation mBallAnim, mTextAnim, mTextBKAroundAnimMove,
			mTextCircleBKAnimMove1, mTextCircleBKAnimMove2;

	private UserCircleView mBall_Around_Circle;

	private UserSensorShakeDetector mShakeDetector;

	private ArrayList<String> mBallTextList = new ArrayList<String>();

	private OnCoverDeviceShakeListener mOnDeviceShakeListener;

	private OnMagic8BallUserTouchListener mOnUserTouchListener;

	/**
	 * True from the start of the ball animation until the answer text animation ends;
	 * setBallAnimation ignores taps and shakes while it is set.
	 */
	private boolean isAnimBusy = false;

	/**
	 * Checked by the ball and answer-background end listeners, which advance the chain only while
	 * it is false; setBallAnimation clears it at the start of each round.
	 */
	private boolean isResetMode = false;

	/**
	 * Tag of the current pager page as last reported to mCall; while it is still empty, shakes are
	 * handled whichever page is shown.
	 */
	private String mCurTag = "";

	/**
	 * Eight answer strings; setBallText draws its index with nextInt(8), so changing the count
	 * here needs the same change to that bound.
	 */
	private final static int[] mBallTextIdList = { R.string.magic_ball_text1,
			R.string.magic_ball_text2, R.string.magic_ball_text3,
			R.string.magic_ball_text4, R.string.magic_ball_text5,
			R.string.magic_ball_text6, R.string.magic_ball_text7,
			R.string.magic_ball_text8, };

	/**
	 * Loads the animations, attaches the chain listeners, finds the child views and sets touch
	 * handling on the ball and the answer layout. mTextCircleBKAnimMove2 gets no listener, so the
	 * text animation alone ends a round. The shake detector created here is started in
	 * onAttachedToWindow.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d(TAG, "" + mContext);

		mBallAnim = AnimationUtils
				.loadAnimation(mContext, R.anim.anim_ball_set);
		mBallAnim.setAnimationListener(new BallAnimLister());

		mTextCircleBKAnimMove1 = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_text_circle_bk_set);
		mTextCircleBKAnimMove2 = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_text_bk_circle_move);
		mTextCircleBKAnimMove1
				.setAnimationListener(new TextCircleBKAnim1Lister());

		mTextBKAroundAnimMove = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_text_bk_around_move);
		mTextBKAroundAnimMove.setAnimationListener(new TextBKAnimLister());

		mTextAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_text_set);
		mTextAnim.setAnimationListener(new TextAnimLister());

		mBallTextTouch = findViewById(R.id.ball_text_touch);

		mBall = findViewById(R.id.ball);
		mBall.setOnTouchListener(this);
		mBallLayout = findViewById(R.id.ball_layout);
		mBall_Around = findViewById(R.id.ball_around);
		mBall_Around_Circle = findViewById(R.id.ball_around_circle);

		mBallTextLayout = findViewById(R.id.ball_text_layout);
		mBallTextLayout.setOnTouchListener(this);

		mBallTextStrokeBKView = findViewById(R.id.ball_text_around_bk_stroke);
		mBallTextCircleBKView = findViewById(R.id.ball_text_bk_circle);
		mBallTextPureLayout = findViewById(R.id.ball_text_bk_layout);
		mBallTextHeadView = findViewById(R.id.ball_text_head);
		mBallTextView = findViewById(R.id.ball_text);

		// Starts with the ball visible and the answer layout transparent.
		setViewStatus(true);
		getBallText();

		mShakeDetector = new UserSensorShakeDetector(mContext);
		mShakeDetector.registerOnShakeListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CoverMonitor.instance(getContext()).registerCallback(mCall,
				true);
		mShakeDetector.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		CoverMonitor.instance(getContext()).removeCallback(mCall);
		mShakeDetector.stop();
	}

	public Magic8BallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Magic8BallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Magic8BallView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Rebuilds the list from the string resources on each call, so setBallText draws from the
	 * context's current resources.
	 */
	public ArrayList<String> getBallText() {
		if (mBallTextList == null) {
			Log.w(TAG, "getBallText mBallTextList is null");
			return null;
		}
		mBallTextList.clear();
		for (int i = 0; i < mBallTextIdList.length; i++) {
			mBallTextList.add(mContext.getString(mBallTextIdList[i]));
		}
		return mBallTextList;
	}

	/**
	 * Starts a round. While busy it drops the request. Otherwise it shows the ball, hides the
	 * touch hint and the static ring image, hands that image's bounds to the drawn ring so the
	 * arcs overlay it, and starts both animations.
	 */
	private void setBallAnimation() {
		if (isAnimBusy) {
			Log.d(TAG, "setBallAnimation is busy, return");
			return;
		}
		isResetMode = false;
		setViewStatus(true);

		mBallTextTouch.setVisibility(View.GONE);
		mBall_Around.setVisibility(View.GONE);
		mBall_Around_Circle.setVisibility(View.VISIBLE);
		mBall_Around_Circle.setBackgroundView(mBall_Around);
		startBallAnimation();
	}

	/**
	 * allowDraw must be true for the arcs to appear; BallAnimLister sets it back to false when the
	 * ball animation ends.
	 */
	private void startBallAnimation() {
		mBall.startAnimation(mBallAnim);

		mBall_Around_Circle.allowDraw = true;
		mBall_Around_Circle.startAnimation();
	}

	private void stopBallAnimation() {
		mBall.clearAnimation();

		mBall_Around_Circle.stopAnimation();
	}

	/**
	 * Clears the circle view first, since it may still hold mTextCircleBKAnimMove2 from the
	 * previous round, then runs the stroke and circle moves together; the circle move's end drives
	 * the next step.
	 */
	private void startBallTextBKAnimationMove() {
		mBallTextCircleBKView.clearAnimation();
		mBallTextStrokeBKView.startAnimation(mTextBKAroundAnimMove);

		mBallTextCircleBKView.startAnimation(mTextCircleBKAnimMove1);
	}

	private void stopBallTextBKAnimationMove() {
		mBallTextCircleBKView.clearAnimation();
		mBallTextStrokeBKView.clearAnimation();
	}

	private void startBallTextAnimation() {
		mBallTextCircleBKView.startAnimation(mTextCircleBKAnimMove2);
		mBallTextPureLayout.startAnimation(mTextAnim);
	}

	private void stopBallTextAnimation() {
		mBallTextCircleBKView.clearAnimation();
		mBallTextPureLayout.clearAnimation();
	}

	/**
	 * Stops the ball, the drawn ring thread and both answer animation groups in one call.
	 */
	@Override
	public void clearAnimation() {
		stopBallAnimation();
		stopBallTextBKAnimationMove();
		stopBallTextAnimation();
	}

	/**
	 * Switches between ball and answer by alpha only, so both layouts keep their size and still
	 * receive touches; either one can therefore start a new round.
	 */
	public void setViewStatus(boolean showBall) {
		if (showBall) {
			mBallLayout.setAlpha(1);
			mBallTextLayout.setAlpha(0);
		} else {
			mBallLayout.setAlpha(0);
			mBallTextLayout.setAlpha(1);
		}
	}

	/**
	 * false shows the moving backgrounds with the answer hidden; true swaps the stroke ring for
	 * the answer layout and leaves the circle background as it is.
	 */
	private void setBallTextStatus(boolean showBallText) {
		if (showBallText) {
			mBallTextStrokeBKView.setVisibility(View.GONE);
			mBallTextPureLayout.setVisibility(View.VISIBLE);
		} else {
			mBallTextStrokeBKView.setVisibility(View.VISIBLE);
			mBallTextCircleBKView.setVisibility(View.VISIBLE);
			mBallTextPureLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks an answer with a Random seeded from the current time: nextInt(8) yields 0 to 7, so 3
	 * selects the fourth string. Nothing is shown or vibrated if the list is missing or shorter
	 * than the index.
	 */
	private void setBallText() {
		Random random = new Random(Calendar.getInstance().getTimeInMillis());
		ArrayList<String> texts = getBallText();
		int index = random.nextInt(8);
		if (texts == null || texts.size() <= index) {
			return;
		}
		mBallTextHeadView.setText(mContext
				.getString(R.string.magic_ball_text_head));
		mBallTextView.setText(texts.get(index));

		vibrate(300);
	}

	/**
	 * Reports every event to the touch listener but acts only on ACTION_UP. Returning true
	 * consumes the whole gesture, so the view keeps receiving the move and up events after the
	 * down.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mOnUserTouchListener != null) {
			mOnUserTouchListener.OnUserTouch();
		}
		Log.d(TAG, "" + event.getAction());
		Log.d(TAG, "tag" + v.getTag());
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Records the handled click with the mediator, when the monitor has one, before the
			// animation starts.
			CoverMediator.MediatorCallBack mediatorCallBack = CoverMonitor
					.instance(getContext()).getMediatorCallBack();
			if (null != mediatorCallBack) {
				mediatorCallBack.setOnClickTouchHandledTime();
			}
			doViewTouchAnimation(v);
			break;
		default:
			break;
		}
		return true;
	}

	private void doViewTouchAnimation(View v) {
		switch (v.getId()) {
		case R.id.ball:
		case R.id.ball_text_layout:
			setBallAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * First link of the chain: marks the view busy on start. Unless reset mode is on, on end it
	 * stops the ring drawing and switches to the answer backgrounds.
	 */
	private class BallAnimLister implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimBusy = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!isResetMode) {
				mBall_Around_Circle.allowDraw = false;
				setViewStatus(false);
				setBallTextStatus(false);

				startBallTextBKAnimationMove();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * When the circle background move ends, shows the answer layout, chooses and sets the text,
	 * and starts the final text animation.
	 */
	private class TextCircleBKAnim1Lister implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!isResetMode) {
				setBallTextStatus(true);
				setBallText();
				startBallTextAnimation();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Hides the stroke ring once its move finishes.
	 */
	private class TextBKAnimLister implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!isResetMode) {
				mBallTextStrokeBKView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Last link: clearing isAnimBusy here lets the next tap or shake start a new round.
	 */
	private class TextAnimLister implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimBusy = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	public interface OnCoverDeviceShakeListener {
		public void OnDeviceShakeLis();
	}

	// interface of listener
	public interface OnMagic8BallUserTouchListener {
		public void OnUserTouch();
	}

	/**
	 * Posts to mHandler rather than acting inline, so the round starts from that handler's message
	 * loop.
	 */
	@Override
	public void onDeviceShake() {
		Log.d(TAG, "onDeviceShake");
		// This message code must match the case handled in mHandler.
		mHandler.sendEmptyMessage(139);
	}

	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * view.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 139:
				// only react when this page is the current one (or none is known yet)
				if (mCurTag.equals("") || mCurTag.equals(getTag())) {
					if (mOnDeviceShakeListener != null) {
						mOnDeviceShakeListener.OnDeviceShakeLis();
					}
					// Only shakes call userActivityTimeOut; taps report through the mediator
					// instead.
					mCall.userActivityTimeOut();
					setBallAnimation();
				}
				break;
			}
		};
	};

	/**
	 * Overrides only the pager position change, keeping mCurTag in step with the page shown.
	 */
	private final MonitorCallback mCall = new MonitorCallback() {

		@Override
		public void onPagerPositionChanged(boolean bOpen, int pos, String tag,
				String parentTag, Bundle bund) {
			mCurTag = tag;
		}
	};

	/**
	 * Field initializers run after the FrameLayout constructor, so getContext() is already set
	 * here and mContext is ready before onFinishInflate.
	 */
	private Context mContext = getContext();

	private void vibrate(long milliseconds) {
		Vibrator vib = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Passes String tags through PagerAd.toRealTag, so the shake check compares this form with
	 * mCurTag; tags of other types are returned unchanged.
	 */
	@Override
	public Object getTag() {
		Object tag = super.getTag();

		if (tag instanceof String) {
			return PagerAd.toRealTag((String) tag);
		}

		return tag;
	}
}
