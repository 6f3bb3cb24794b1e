/*
 * Draws an analog clock face entirely with Canvas primitives: a green center dot, two short
 * horizontal marks near the left and right edges at center height, rounded-bar hour and minute
 * hands, an optional green second hand, and a white ring around the center. The constructor scales
 * fixed sizes by screen density, and onSizeChanged recomputes the long hand length from the
 * radius. Each hand is built pointing right from the center and then turned into place with a
 * canvas rotation, so the one rectangle mRect is reused for every shape.
 */
package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class AnalogClock extends ClockTheme {

	static final String TAG = AnalogClock.class.getName();

	/**
	 * Each dimension below is a dp value turned into pixels by truncating its product with
	 * density; at density 1.0, mSplitL is 15 px and mMarginHorSec is 50 px.
	 */
	private final int mSplitL;
	private final int mSplitH;
	private final int mLenghtS;
	private final int mSecondsLengthS;

	private final int mPadding;
	private final int mMarginMinSec;
	private final int mMarginHorSec;
	private final int mInnerRadiusP;
	private final int mInnerRadiusC;
	private final int mInnerWidthC;

	private final int mWidthHour;
	private final int mWidthMimute;
	private final int mWidthSeconds;

	/**
	 * Full length of the second hand, from which the hour and minute hands subtract their margins;
	 * it stays 0 until onSizeChanged runs.
	 */
	private int mSecondsLengthL;

	public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final float density = context.getResources().getDisplayMetrics().density;
		mSplitL = (int) (15 * density);
		mSplitH = (int) (2 * density);
		mLenghtS = (int) (3 * density);
		mSecondsLengthS = (int) (9 * density);
		mPadding = (int) (15 * density);
		mMarginMinSec = (int) (11.0f * 2 * density);
		mMarginHorSec = (int) (25.0f * 2 * density);
		mInnerRadiusP = (int) (3 * density);
		mInnerRadiusC = (int) (6 * density);
		mInnerWidthC = (int) (2 * density);

		mWidthHour = (int) (4 * density);
		mWidthMimute = (int) (3 * density);
		mWidthSeconds = (int) (2 * density);
	}

	public AnalogClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogClock(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example at density 1 with mRadius 100: 100 - 15 gives 85, so the minute hand is 85 - 22
		// = 63 px long, the hour hand 85 - 50 = 35 px and the second hand 85 px.
		mSecondsLengthL = mRadius - mPadding;
	}

	@Override
	public void draw(Canvas canvas) {
		// Any negative time field skips the whole frame.
		if (mSeconds < 0 || mMinutes < 0 || mHour < 0)
			return;
		canvas.drawARGB(0, 0, 0, 0);

		mPaint.reset();
		mPaint.setAntiAlias(true);

		mPaint.setColor(0xFF33FF5D);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, mInnerRadiusP, mPaint);

		mPaint.setColor(Color.WHITE);
		final int splitHHalf = (mSplitH >> 1);
		mRect.left = getPaddingLeft() + mMarginMinSec;
		mRect.top = cy - splitHHalf;
		mRect.right = mRect.left + mSplitL;
		mRect.bottom = cy + splitHHalf;
		canvas.drawRoundRect(mRect, splitHHalf >> 1, splitHHalf, mPaint);
		mRect.right = mWidth - getPaddingRight() - mMarginMinSec;
		mRect.left = mRect.right - mSplitL;
		canvas.drawRoundRect(mRect, splitHHalf >> 1, splitHHalf, mPaint);

		mPaint.setColor(0xffffffff);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);

		canvas.save();
		// Each bar starts on the positive x axis, which is 3 o'clock; subtracting 90 degrees moves
		// hour 0 to 12 o'clock, and each hour adds 30 degrees clockwise, so hour 3 gives 0
		// degrees.
		canvas.rotate((float) mHour * 30.0f - 90, cx, cy);
		final int hourHalf = (mWidthHour >> 1);
		mRect.left = cx + mInnerRadiusC;
		mRect.top = cy - hourHalf;
		mRect.right = mRect.left + mSecondsLengthL - mMarginHorSec;
		mRect.bottom = cy + hourHalf;
		canvas.drawRoundRect(mRect, hourHalf >> 1, hourHalf, mPaint);
		mRect.right = cx - mInnerRadiusC;
		// Short tail behind the center: at density 1 it is 9 - 2*3 = 3 px for the hour hand,
		// against 9 - 3 = 6 px for the minute hand and 9 px for the second hand.
		mRect.left = mRect.right - mSecondsLengthS + (mLenghtS << 1);
		canvas.drawRoundRect(mRect, hourHalf >> 1, hourHalf, mPaint);
		canvas.restore();

		mPaint.setColor(Color.WHITE);
		canvas.save();
		canvas.rotate((float) mMinutes * 6.0f - 90, cx, cy);
		final int minHalf = (mWidthMimute >> 1);
		mRect.left = cx + mInnerRadiusC;
		mRect.top = cy - minHalf;
		mRect.right = mRect.left + mSecondsLengthL - mMarginMinSec;
		mRect.bottom = cy + minHalf;
		canvas.drawRoundRect(mRect, minHalf >> 1, minHalf, mPaint);
		mRect.right = cx - mInnerRadiusC;
		mRect.left = mRect.right - mSecondsLengthS + mLenghtS;
		canvas.drawRoundRect(mRect, minHalf >> 1, minHalf, mPaint);
		canvas.restore();

		if (mUseSeconds) {
			mPaint.setColor(0xFF33FF5D);
			canvas.save();
			canvas.rotate((float) mSeconds * 6.0f - 90, cx, cy);
			final int secHalf = (mWidthSeconds >> 1);
			mRect.left = cx + mInnerRadiusC;
			mRect.top = cy - secHalf;
			mRect.right = mRect.left + mSecondsLengthL;
			mRect.bottom = cy + secHalf;
			canvas.drawRoundRect(mRect, secHalf >> 1, secHalf, mPaint);
			mRect.right = cx - mInnerRadiusC;
			mRect.left = mRect.right - mSecondsLengthS;
			canvas.drawRoundRect(mRect, secHalf >> 1, secHalf, mPaint);
			canvas.restore();
		}

		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mInnerWidthC);
		canvas.drawCircle(cx, cy, mInnerRadiusC, mPaint);

	}
}
