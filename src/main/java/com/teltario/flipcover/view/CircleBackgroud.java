/*
 * Draws either a bitmap resource centered on a point or, when no bitmap can be decoded, a filled
 * circle in a configured color. onSizeChanged derives the radius and center that draw uses, and
 * setBackgroundResource stores the resource id or hides the view.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover2.R;

public class CircleBackgroud extends View {

	private final Paint mPaint = new Paint();

	private int cx, cy;
	private int mBackColor;
	private boolean mInCenter;

	private int mRadius;
	private int mHeight;
	private int mWidth;
	private int mBackResId;

	public CircleBackgroud(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleBackgroud(Context context) {
		this(context, null, 0);
	}

	public CircleBackgroud(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleCover, defStyle, 0);
		// Attribute index 0 gives the fill color and falls back to a color resource; index 2
		// chooses centered or top-left placement and defaults to centered.
		mBackColor = a.getColor(0, getResources().getColor(2131492868));
		mInCenter = a.getBoolean(2, true);
		a.recycle();

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mBackColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// The radius is half the shorter side, so a 300x200 view gives 100.
		mRadius = Math.min(mWidth, mHeight) >> 1;

		if (mInCenter) {
			cx = mWidth >> 1;
			cy = mHeight >> 1;
		} else {
			// Off-center mode pins the circle to the top-left corner, with its center at (mRadius,
			// mRadius), so it touches the left and top edges.
			cx = mRadius;
			cy = cx;
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		// A negative id hides the view and is not stored; postInvalidate lets callers on any
		// thread request the redraw.
		if (resid < 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			mBackResId = resid;
			this.postInvalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bmp = null;
		try {
			// The resource is decoded again on every draw; a failed or null decode falls back to
			// the colored circle.
			bmp = BitmapFactory.decodeResource(this.getResources(), mBackResId);
		} catch (Exception e) {
		}
		if (bmp != null) {
			// This centers the bitmap on (cx, cy): a 120-px-wide bitmap with cx 150 gets left 90.
			// It is recycled right after drawing because the next draw decodes a fresh copy.
			int left = cx - (bmp.getWidth() >> 1);
			int top = cy - (bmp.getHeight() >> 1);
			canvas.drawBitmap(bmp, left, top, null);
			bmp.recycle();
		} else {
			canvas.drawCircle(cx, cy, mRadius, mPaint);
		}
	}
}
