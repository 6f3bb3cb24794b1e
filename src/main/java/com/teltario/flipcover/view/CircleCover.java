/*
 * Paints a colored surround that leaves a transparent circle, or a solid colored rectangle when
 * the circle is turned off. onSizeChanged derives the center, the hole radius and a thick stroked
 * ring that covers the area from the hole's edge out to the view's corners. draw reads those
 * values and, in off-center mode, also fills the strip below the circle.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class CircleCover extends View {

	static final String TAG = CircleCover.class.getName();

	private final Paint mPaint = new Paint();

	private int cx, cy;
	private int mBackColor, mBackCircleWidth, mBackCircleRadius;
	private boolean mCircleEnabled;
	private boolean mInCenter;

	private int mRadius;
	private int mHeight;
	private int mWidth;

	public CircleCover(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleCover(Context context) {
		this(context, null, 0);
	}

	public CircleCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleCover, defStyle, 0);
		mBackColor = a.getColor(0, getResources().getColor(2131492868));
		// This reuses the CircleCover styleable, where index 1 enables the circular hole by
		// default.
		mCircleEnabled = a.getBoolean(1, true);
		mInCenter = a.getBoolean(2, true);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		mRadius = Math.min(mWidth, mHeight) >> 1;
		Log.e(TAG, "onSizeChanged (mWidth:mHeight = " + mWidth + ":" + mHeight + ") mRadius = " + mRadius);

		if (mInCenter) {
			cx = mWidth >> 1;
			cy = mHeight >> 1;
		} else {
			cx = mRadius;
			cy = cx;
		}

		// distance from the center to the farthest top corner; the ring fills everything outside mRadius
		double r = Math.max(Math.sqrt(cx * cx + cy * cy), Math.sqrt((mWidth - cx) * (mWidth - cx) + cy * cy));
		// The stroke width is the gap between the hole and the farthest top corner, and the stroke
		// is centered halfway across that gap so its inner edge lands on mRadius. For a centered
		// 400x400 view, cx = cy = 200 and r ≈ 282.8, rounded to 283. That gives a width of 83 and
		// a radius of 242, so the ring spans about 200.5 to 283.5.
		mBackCircleWidth = (int) (r + 0.5) - mRadius;
		mBackCircleRadius = (int) (r + 0.5) - (mBackCircleWidth >> 1);
	}

	public void setCircleEnabled(boolean enabled) {
		// The view redraws only when the flag actually changes.
		if (mCircleEnabled != enabled) {
			mCircleEnabled = enabled;
			postInvalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mCircleEnabled) {
			canvas.drawARGB(0, 0, 0, 0);

			// The Paint is reset on each draw because both branches set their own style and stroke
			// settings.
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mBackColor);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mBackCircleWidth);

			canvas.drawCircle(cx, cy, mBackCircleRadius, mPaint);
			// The ring is measured only to the top corners, so off-center mode fills a rectangle
			// from one pixel below the circle down to the view's bottom.
			if (!mInCenter) {
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, cy + mRadius + 1, mWidth, mHeight, mPaint);
			}
		} else {
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mBackColor);
			mPaint.setStyle(Paint.Style.FILL);

			// With the circle disabled, the whole view is one solid rectangle in the background
			// color.
			canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
		}
	}
}
