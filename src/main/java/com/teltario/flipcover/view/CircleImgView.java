/*
 * Shows a bitmap clipped to the circle inscribed in the view, with adjustable alpha and an
 * optional ring drawn on the rim. onSizeChanged computes the circle and its bounding square,
 * setBitmap records the bitmap's full bounds as the source rectangle, and draw uses the circle as
 * a SRC_IN mask before scaling the bitmap into the square. The view owns each bitmap it is given
 * and recycles it when replaced.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class CircleImgView extends View {

	static final String TAG = CircleImgView.class.getName();

	protected Bitmap bmp;

	private final Rect mRect = new Rect();
	private final RectF mRectF = new RectF();
	private final PorterDuffXfermode mDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private final Paint mPaint = new Paint();
	private int cx, cy;

	private int mAlpha;
	private int mRadius;
	private int mCircleColor, mCircleWidth;

	public CircleImgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImgView(Context context) {
		this(context, null, 0);
	}

	public CircleImgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImgView, defStyle, 0);
		mCircleWidth = a.getDimensionPixelSize(0, 0);
		mCircleColor = a.getColor(1, 0xFFC9C9C9);
		// The alpha attribute is a fraction from 0 to 1, converted to 0..255 with rounding, so 0.5
		// becomes 128.
		mAlpha = (int) (255.0F * a.getFloat(2, 1.0F) + 0.5F);
		a.recycle();

		// A software layer gives the view its own buffer, so SRC_IN composes against the circle
		// just drawn rather than the content behind the view.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * The value is stored unclamped; draw limits it to 0..255.
	 */
	public void setBgAlpha(int alpha) {
		mAlpha = alpha;
		this.postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.e(TAG, "w = " + w + ", h = " + h);
		cx = w >> 1;
		cy = h >> 1;
		// The radius is half the shorter side, and mRectF is the square around the circle. A
		// 300x200 view gives center (150, 100), radius 100, and a square spanning x 50..250 and y
		// 0..200.
		mRadius = cx > cy ? cy : cx;
		mRectF.left = cx - mRadius;
		mRectF.top = cy - mRadius;
		mRectF.right = cx + mRadius;
		mRectF.bottom = cy + mRadius;
	}

	@Override
	public void draw(Canvas canvas) {
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		canvas.drawARGB(0, 0, 0, 0);
		if (bmp != null) {
			// the circle acts as a mask: SRC_IN keeps only the bitmap pixels inside it
			canvas.drawCircle(cx, cy, mRadius, mPaint);
			mPaint.setXfermode(mDuffXfermode);
			mPaint.setAlpha(Math.max(0, Math.min(mAlpha, 255)));
			// The full bitmap in mRect is scaled into the square, so a non-square bitmap is
			// stretched to fit.
			canvas.drawBitmap(bmp, mRect, mRectF, mPaint);
		}

		if (mCircleWidth > 0) {
			int ret = canvas.save();
			mPaint.setXfermode(null);
			mPaint.setAlpha(255);
			mPaint.setColor(mCircleColor);
			mPaint.setStrokeWidth(mCircleWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			// The ring is inset by half its stroke so its outer edge stays on the rim: radius 100
			// and width 10 draw at 95, spanning 90 to 100.
			canvas.drawCircle(cx, cy, mRadius - (mCircleWidth >> 1), mPaint);
			canvas.restoreToCount(ret);
		}
	}

	public void setBitmap(Bitmap b) {
		Log.e(TAG, "setBitmap b:" + (b == null ? null : b.isRecycled()));
		// Passing the current bitmap again, or one already recycled, changes nothing. Otherwise
		// the old bitmap is recycled, so callers must not use a bitmap after replacing it.
		if (bmp == b || (b != null && b.isRecycled())) {
			return;
		}
		if (bmp != null) {
			bmp.recycle();
		}
		bmp = b;
		if (bmp != null) {
			mRect.left = 0;
			mRect.right = bmp.getWidth();
			mRect.top = 0;
			mRect.bottom = bmp.getHeight();
		}
		this.postInvalidate();
	}
}
