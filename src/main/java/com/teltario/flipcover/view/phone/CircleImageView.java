package com.teltario.flipcover.view.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its drawable clipped to a circle. With the outer circle on, the view's full circle is
 * filled with the circle colour and the image keeps a centred circle of the given range (its
 * diameter), so the colour shows as a ring around it.
 */
public class CircleImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private boolean mOuterCircle = false;
	private int mCircleColor = 0;
	private int mCircleRange = 0;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOuterCircle(boolean outerCircle) {
		mOuterCircle = outerCircle;
		invalidate();
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
		invalidate();
	}

	public void setCircleRange(int range) {
		mCircleRange = range;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		if (mOuterCircle) {
			mPaint.setColor(mCircleColor);
			canvas.drawCircle(cx, cy, r, mPaint);
			if (mCircleRange > 0) {
				r = Math.min(r, mCircleRange / 2f);
			}
		}
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mPath.reset();
		mPath.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		d.setBounds((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r));
		d.draw(canvas);
		canvas.restore();
	}
}
