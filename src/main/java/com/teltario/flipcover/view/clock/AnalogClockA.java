/*
 * Draws tick marks around the rim, then draws the hands as bitmaps through the drawClock it
 * inherits from AnalogTheme.
 */
package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class AnalogClockA extends AnalogTheme {

	private int mSplitL;
	private int mSplitH;

	private int mSplitLH;
	private int mSplitHH;

	private int mMarginMinSec;

	public AnalogClockA(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final float density = context.getResources().getDisplayMetrics().density;
		mSplitL = (int) (4.0f * 2 * density);
		mSplitH = (int) (3 * density);
		mSplitLH = (int) (8 * density);
		mSplitHH = (int) (4 * density);
		mMarginMinSec = (int) (5.0f * 2 * density);

	}

	public AnalogClockA(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogClockA(Context context) {
		this(context, null, 0);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mSeconds < 0 || mMinutes < 0 || mHour < 0)
			return;
		canvas.drawARGB(0, 0, 0, 0);
		mPaint.reset();

		// Every tick is first laid out at 12 o'clock, starting mMarginMinSec inside the rim and
		// running inward, and is then rotated counterclockwise by 30 degrees per step.
		final int top = cy - mRadius + mMarginMinSec;
		for (int i = 1; i <= 12; i++) {
			// Steps 6 and 12 are skipped, which leaves 10 ticks; steps 3 and 9 land at the 9 and 3
			// o'clock positions and get the wider, opaque mark, while the other 8 are narrower and
			// drawn at alpha 89.
			if (i % 6 != 0) {
				canvas.save();
				canvas.rotate((float) -i * 30.0f, cx, cy);
				if ((i % 3) == 0) {
					mPaint.setColor(Color.WHITE);
					mPaint.setAlpha(255);
					mPaint.setStyle(Paint.Style.FILL);
					final int halfX = mSplitHH >> 1;
					canvas.drawRect(cx - halfX, top, cx + halfX, top
							+ mSplitLH, mPaint);
				} else {
					mPaint.setColor(Color.WHITE);
					mPaint.setAlpha(89);
					mPaint.setStyle(Paint.Style.FILL);
					final int halfX = mSplitH >> 1;
					canvas.drawRect(cx - halfX, top, cx + halfX, top
							+ mSplitL, mPaint);
				}
				canvas.restore();
			}
		}
		drawClock(canvas);
	}
}
