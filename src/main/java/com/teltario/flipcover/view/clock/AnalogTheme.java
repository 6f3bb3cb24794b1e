/*
 * Draws clock hands from bitmap resources named in the view's attributes, rotating each one about
 * the view center. The constructor decodes the hour, minute and second images and records their
 * full-size source rectangles. onSizeChanged then places each destination rectangle, either
 * centered on the center point or starting just left of it, and drawClock rotates the canvas for
 * each hand before drawing it. Detaching recycles the bitmaps and attaching again decodes them
 * from the stored resource ids, so the destination rectangles exist only once the view has been
 * sized.
 */
package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.teltario.flipcover2.R;

public class AnalogTheme extends ClockTheme {

	protected Bitmap mBmpHour;
	protected Bitmap mBmpMinute;
	protected Bitmap mBmpSecond;

	/**
	 * Resource ids are kept so that recycled bitmaps can be decoded again; 0 means the attribute
	 * was absent.
	 */
	private int mHourRes;
	private int mMinuteRes;
	private int mSecondRes;

	protected Rect sRectHour;
	protected Rect sRectMinute;
	protected Rect sRectSecond;

	protected Rect dRectHour;
	protected Rect dRectMinute;
	protected Rect dRectSecond;

	/**
	 * Used only in padding mode: how far each bitmap reaches back past the center.
	 */
	protected int mDrawableCenterPadding;
	protected boolean mDrawableCenter;

	public AnalogTheme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalogClock, defStyle, 0);
		// hour hand drawable
		int resourceId = a.getResourceId(1, 0);
		// The id is stored even when it is 0, but only a positive id gets a bitmap, and without a
		// bitmap the matching source and destination rectangles stay null.
		mHourRes = resourceId;
		if (resourceId > 0) {
			mBmpHour = BitmapFactory.decodeResource(getResources(), resourceId);
		}

		// minute hand drawable
		resourceId = a.getResourceId(2, 0);
		mMinuteRes = resourceId;
		if (resourceId > 0) {
			mBmpMinute = BitmapFactory.decodeResource(getResources(), resourceId);
		}

		// second hand drawable
		resourceId = a.getResourceId(3, 0);
		mSecondRes = resourceId;
		if (resourceId > 0) {
			mBmpSecond = BitmapFactory.decodeResource(getResources(), resourceId);
		}
		// Centered placement is the default when the attribute is absent.
		mDrawableCenter = a.getBoolean(4, true);
		mDrawableCenterPadding = a.getDimensionPixelSize(5, 0);

		a.recycle();

		if (mBmpHour != null) {
			sRectHour = new Rect(0, 0, mBmpHour.getWidth(), mBmpHour.getHeight());
		}

		if (mBmpMinute != null) {
			sRectMinute = new Rect(0, 0, mBmpMinute.getWidth(), mBmpMinute.getHeight());
		}

		if (mBmpSecond != null) {
			sRectSecond = new Rect(0, 0, mBmpSecond.getWidth(), mBmpSecond.getHeight());
		}

	}

	public AnalogTheme(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogTheme(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		// A view attached again decodes the hands that its detach recycled.
		if (mBmpHour != null && mBmpHour.isRecycled()) {
			mBmpHour = BitmapFactory.decodeResource(getResources(), mHourRes);
		}
		if (mBmpMinute != null && mBmpMinute.isRecycled()) {
			mBmpMinute = BitmapFactory.decodeResource(getResources(), mMinuteRes);
		}
		if (mBmpSecond != null && mBmpSecond.isRecycled()) {
			mBmpSecond = BitmapFactory.decodeResource(getResources(), mSecondRes);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// onAttachedToWindow decodes the recycled hands again if the view is attached once more.
		if (mBmpHour != null) {
			mBmpHour.recycle();
		}
		if (mBmpMinute != null) {
			mBmpMinute.recycle();
		}
		if (mBmpSecond != null) {
			mBmpSecond.recycle();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mDrawableCenter) {
			onSizeChangedCenter();
		} else {
			onSizeChangedPadding();
		}
	}

	/**
	 * Centers each bitmap on (cx, cy) at its native size; with an odd width such as 51, halfX is
	 * 25, so the rectangle is 50 px wide and the bitmap is scaled down by one pixel.
	 */
	void onSizeChangedCenter() {
		if (mBmpHour != null) {
			final int halfX = mBmpHour.getWidth() >> 1;
			final int halfY = mBmpHour.getHeight() >> 1;
			dRectHour = new Rect(cx - halfX, cy - halfY, cx + halfX, cy + halfY);
		}
		if (mBmpMinute != null) {
			final int halfX = mBmpMinute.getWidth() >> 1;
			final int halfY = mBmpMinute.getHeight() >> 1;
			dRectMinute = new Rect(cx - halfX, cy - halfY, cx + halfX, cy + halfY);
		}

		if (mBmpSecond != null) {
			final int halfX = mBmpSecond.getWidth() >> 1;
			final int halfY = mBmpSecond.getHeight() >> 1;
			dRectSecond = new Rect(cx - halfX, cy - halfY, cx + halfX, cy + halfY);
		}
	}

	/**
	 * Lays each bitmap along the positive x axis from cx - mDrawableCenterPadding and centers it
	 * vertically: a 100 px wide bitmap with padding 10 spans cx - 10 to cx + 90, so the pivot sits
	 * 10 px from its left edge.
	 */
	void onSizeChangedPadding() {
		if (mBmpHour != null) {
			final int halfX = mBmpHour.getWidth();
			final int halfY = mBmpHour.getHeight() >> 1;
			dRectHour = new Rect(cx - mDrawableCenterPadding, cy - halfY, cx + halfX - mDrawableCenterPadding, cy
					+ halfY);
		}
		if (mBmpMinute != null) {
			final int halfX = mBmpMinute.getWidth();
			final int halfY = mBmpMinute.getHeight() >> 1;
			dRectMinute = new Rect(cx - mDrawableCenterPadding, cy - halfY, cx + halfX - mDrawableCenterPadding, cy
					+ halfY);
		}

		if (mBmpSecond != null) {
			final int halfX = mBmpSecond.getWidth();
			final int halfY = mBmpSecond.getHeight() >> 1;
			dRectSecond = new Rect(cx - mDrawableCenterPadding, cy - halfY, cx + halfX - mDrawableCenterPadding, cy
					+ halfY);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mSeconds < 0 || mMinutes < 0 || mHour < 0)
			return;

		canvas.drawARGB(0, 0, 0, 0);
		drawClock(canvas);
	}

	/**
	 * Every hand uses the same convention of 0 degrees at 3 o'clock: subtracting 90 puts 0 at 12
	 * o'clock, hours step 30 degrees, and minutes and seconds step 6. Save and restore stop each
	 * rotation from adding to the next.
	 */
	protected void drawClock(Canvas canvas) {
		// HOUR
		canvas.save();
		canvas.rotate((float) mHour * 30.0f - 90, cx, cy);
		canvas.drawBitmap(mBmpHour, sRectHour, dRectHour, null);
		canvas.restore();

		// MINUTE
		canvas.save();
		canvas.rotate((float) mMinutes * 6.0f - 90, cx, cy);
		canvas.drawBitmap(mBmpMinute, sRectMinute, dRectMinute, null);
		canvas.restore();

		if (mUseSeconds) {
			// SECOND
			canvas.save();
			canvas.rotate((float) mSeconds * 6.0f - 90, cx, cy);
			canvas.drawBitmap(mBmpSecond, sRectSecond, dRectSecond, null);
			canvas.restore();
		}
	}
}
