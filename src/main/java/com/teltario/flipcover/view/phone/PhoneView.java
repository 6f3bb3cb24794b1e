/*
 * Binds the incoming-call and in-call screen: after inflation it looks up its child views by ID
 * and hands them out through getters so other code can fill in caller details, images and the call
 * timer. One touch listener is attached to this view, the glow pad and the end-call button; it
 * notifies the IEventViewTouchListener on each touch without consuming the event. The slide-to-end
 * listener may be set before or after inflation, and recyle clears the images and recycles the
 * glow pad when the screen is done.
 */
package com.teltario.flipcover.view.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.intf.IEventViewTouchListener;

public class PhoneView extends FrameLayout {

	/**
	 * Optional; when null, touches are still passed on but nobody is notified.
	 */
	private IEventViewTouchListener mEventViewTouchListener;
	private ImageView mImageViewBig = null;
	private CircleImageView mCircleImageViewSmall = null;
	private ImageView mImageViewPhotoBgSmall = null;
	private ImageView mImageViewPhotoSmall = null;
	private GlowPadViewPhone mGlowPadView = null;

	private ViewGroup mViewGroupIncommingRoot = null;
	private ViewGroup mViewGroupTalkingRoot = null;
	private ViewGroup mViewGroupCallerNameIncommingRoot = null;
	private ViewGroup mViewGroupCallerNameTalkingRoot = null;

	private TextView mTextViewCallerNameIncomming = null;
	private TextView mTextViewCallerTagTimesIncomming = null;
	private TextView mTextViewCallerNumberIncomming = null;
	private TextView mTextViewCallerNameTalking = null;
	private TextView mTextViewCallerTagTimesTalking = null;
	private TextView mTextViewCallerNumberTalking = null;

	private TextView mTextViewCallTimeEclipseTalking = null;
	private TextView mTextViewSIMInfo = null;
	private TextView mTextViewOperatorName = null;

	private Chronometer mTimeChronometer = null;

	private ImageView mImageViewEndCallBtn = null;
	private PhoneHandUpView mSlidePhoneHandUpView = null;
	/**
	 * Kept so a listener set before inflation can be attached to the slide view once
	 * onFinishInflate finds it.
	 */
	private PhoneHandUpView.onUserMoveListener mSlideToEndCallListener = null;

	/**
	 * Shared by three views, so a touch on any of them reports activity through
	 * mEventViewTouchListener.
	 */
	OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (null != mEventViewTouchListener) {
				mEventViewTouchListener.onTouch();
			}
			// Returning false leaves the event unconsumed, so the touched view's own touch
			// handling still runs afterwards.
			return false;
		}
	};

	public PhoneView(Context context) {
		super(context);
	}

	public PhoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIEventViewTouchListener(
			IEventViewTouchListener eventTouchlistener) {
		mEventViewTouchListener = eventTouchlistener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Listeners are attached here rather than in the constructors because the child views
		// exist only once inflation has finished.
		setOnTouchListener(mTouchListener);

		mGlowPadView = findViewById(R.id.com_teltario_flipcover_circle_slide_view);
		mGlowPadView.setOnTouchListener(mTouchListener);

		mImageViewBig = findViewById(R.id.com_teltario_flipcover_caller_img_big);
		mCircleImageViewSmall = findViewById(R.id.com_teltario_flipcover_caller_img_small);
		mImageViewPhotoBgSmall = findViewById(R.id.com_teltario_flipcover_caller_photo_bg_small);
		mImageViewPhotoSmall = findViewById(R.id.com_teltario_flipcover_caller_photo_small);
		mViewGroupIncommingRoot = findViewById(R.id.com_teltario_flipcover_caller_incoming_root);
		mViewGroupTalkingRoot = findViewById(R.id.com_teltario_flipcover_caller_talking_root);

		mTextViewCallerNameIncomming = findViewById(R.id.com_teltario_flipcover_caller_name_incomming);
		mTextViewCallerTagTimesIncomming = findViewById(R.id.com_teltario_flipcover_caller_tag_times_incomming);
		mTextViewCallerNumberIncomming = findViewById(R.id.com_teltario_flipcover_caller_number_incomming);
		mTextViewCallerNameTalking = findViewById(R.id.com_teltario_flipcover_caller_name_talking);
		mTextViewCallerTagTimesTalking = findViewById(R.id.com_teltario_flipcover_caller_tag_times_talking);
		mTextViewCallerNumberTalking = findViewById(R.id.com_teltario_flipcover_caller_number_talking);
		mTextViewCallTimeEclipseTalking = findViewById(R.id.com_teltario_flipcover_caller_call_time_eclipse);

		mTimeChronometer = findViewById(R.id.com_teltario_flipcover_caller_end_chronometer);
		mImageViewEndCallBtn = findViewById(R.id.com_teltario_flipcover_caller_end_btn);
		mImageViewEndCallBtn.setOnTouchListener(mTouchListener);

		mSlidePhoneHandUpView = findViewById(R.id.com_teltario_flipcover_caller_slide_end_call);
		// Covers the case where setmSlideToEndCallListener was called before inflation; after
		// inflation that setter attaches the listener itself.
		if (null != mSlideToEndCallListener) {
			mSlidePhoneHandUpView.setOnUserMoveListener(mSlideToEndCallListener);
		}

		mTextViewSIMInfo = findViewById(R.id.com_teltario_flipcover_caller_sim_info);
		mTextViewOperatorName = findViewById(R.id.com_teltario_flipcover_caller_operator_name);

		mViewGroupCallerNameIncommingRoot = findViewById(R.id.com_teltario_flipcover_caller_name_incomming_root);
		mViewGroupCallerNameTalkingRoot = findViewById(R.id.com_teltario_flipcover_caller_name_talking_root);
	}

	/**
	 * These getters return the views found in onFinishInflate, so each returns null if called
	 * before inflation.
	 */
	public final ViewGroup getmViewGroupCallerNameIncommingRoot() {
		return mViewGroupCallerNameIncommingRoot;
	}

	public final ViewGroup getmViewGroupCallerNameTalkingRoot() {
		return mViewGroupCallerNameTalkingRoot;
	}

	public final TextView getmTextViewSIMInfo() {
		return mTextViewSIMInfo;
	}

	public final TextView getmTextViewOperatorName() {
		return mTextViewOperatorName;
	}

	public final TextView getmTextViewCallerTagTimesIncomming() {
		return mTextViewCallerTagTimesIncomming;
	}

	public final TextView getmTextViewCallerTagTimesTalking() {
		return mTextViewCallerTagTimesTalking;
	}

	public final Chronometer getmTimeChronometer() {
		return mTimeChronometer;
	}

	public final ImageView getmImageViewBig() {
		return mImageViewBig;
	}

	public final CircleImageView getmCircleImageViewSmall() {
		return mCircleImageViewSmall;
	}

	public final ImageView getmImageViewPhotoBgSmall() {
		return mImageViewPhotoBgSmall;
	}

	public final ViewGroup getmViewGroupIncommingRoot() {
		return mViewGroupIncommingRoot;
	}

	public final ViewGroup getmViewGroupTalkingRoot() {
		return mViewGroupTalkingRoot;
	}

	public final TextView getmTextViewCallerNameIncomming() {
		return mTextViewCallerNameIncomming;
	}

	public final TextView getmTextViewCallerNumberIncomming() {
		return mTextViewCallerNumberIncomming;
	}

	public final TextView getmTextViewCallerNameTalking() {
		return mTextViewCallerNameTalking;
	}

	public final TextView getmTextViewCallerNumberTalking() {
		return mTextViewCallerNumberTalking;
	}

	public final TextView getmTextViewCallTimeEclipseTalking() {
		return mTextViewCallTimeEclipseTalking;
	}

	public final ImageView getmImageViewEndCallBtn() {
		return mImageViewEndCallBtn;
	}

	public final GlowPadViewPhone getmGlowPadView() {
		return mGlowPadView;
	}

	public final ImageView getmImageViewPhotoSmall() {
		return mImageViewPhotoSmall;
	}

	/**
	 * Stores the listener and, if the slide view has already been found, attaches it at once;
	 * passing null stores null but leaves any listener already on the slide view in place.
	 */
	public final void setmSlideToEndCallListener(
			PhoneHandUpView.onUserMoveListener mSlideToEndCallListener) {
		this.mSlideToEndCallListener = mSlideToEndCallListener;
		if ((null != mSlidePhoneHandUpView)
				&& (null != this.mSlideToEndCallListener)) {
			mSlidePhoneHandUpView
					.setOnUserMoveListener(this.mSlideToEndCallListener);
		}

	}

	/**
	 * Recycles the glow pad and drops the drawables of the four image views so those views no
	 * longer hold them; each view is skipped if it was not found, so before inflation this does
	 * nothing.
	 */
	public void recyle() {
		if (null != mGlowPadView) {
			mGlowPadView.recycle();
		}
		if (null != mImageViewBig) {
			mImageViewBig.setImageDrawable(null);
		}
		if (null != mCircleImageViewSmall) {
			mCircleImageViewSmall.setImageDrawable(null);
		}
		if (null != mImageViewPhotoBgSmall) {
			mImageViewPhotoBgSmall.setImageDrawable(null);
		}
		if (null != mImageViewPhotoSmall) {
			mImageViewPhotoSmall.setImageDrawable(null);
		}
	}

}
