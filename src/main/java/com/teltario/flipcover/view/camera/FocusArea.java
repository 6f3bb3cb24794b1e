/*
 * Draws a stroked square that marks a focus point and plays a scale animation on it. show(x, y)
 * centres the square on a point, pushes it back inside the bounds stored by onSizeChanged, and
 * insets it by half the stroke width. It then starts the animation with the pivot on that point.
 * The animation listener makes the view visible when the animation starts and invisible when it
 * ends. onSizeChanged can shrink the square's side to fit the view, so show uses whatever side the
 * latest size allowed.
 */
package com.teltario.flipcover.view.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover2.R;

public class FocusArea extends View {
	final static String TAG = FocusArea.class.getName();

	private final Paint mPaint = new Paint();
	private final Rect mArea = new Rect();
	private int mWidth;
	private int mHeight;
	private int mAreaWidth;
	private int mHalfLineWidth;
	private int mHalfAreaWidth;
	private ValueAnimator mInAnimation;

	public FocusArea(Context context) {
		this(context, null);
	}

	public FocusArea(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FocusArea, defStyle, 0);
		// focusSide is the square's side in pixels (default 200). focusColor is its stroke color
		// (default opaque white).
		mAreaWidth = a.getDimensionPixelSize(R.styleable.FocusArea_focusSide, 200);
		int areaColor = a.getColor(R.styleable.FocusArea_focusColor, 0xffffffff);
		a.recycle();

		float density = context.getResources().getDisplayMetrics().density;
		// The stroke is one density-independent pixel, truncated to whole pixels. At density 3.0
		// the line is 3 px wide and the shift gives a half-width of 1.
		int lineWidth = (int) (1.0f * density);
		mHalfLineWidth = lineWidth >> 1;
		mHalfAreaWidth = mAreaWidth >> 1;

		mPaint.setColor(areaColor);
		mPaint.setStrokeWidth(lineWidth);
		mPaint.setStyle(Paint.Style.STROKE);

		initAnimation();
	}

	void initAnimation() {
		// Over 1500 ms the scale goes from 1.5 down to 0.5 and then settles at 1.0. The decelerate
		// interpolator is applied across the whole run, not to each leg separately.
		mInAnimation = ValueAnimator.ofFloat(1.5f, 0.5f, 1.0f);
		mInAnimation.setInterpolator(new DecelerateInterpolator());
		mInAnimation.setDuration(1500);
		mInAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScaleX((Float) animation.getAnimatedValue());
				setScaleY((Float) animation.getAnimatedValue());
			}
		});
		mInAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		Log.e(TAG, "onSizeChanged (mWidth,mHeight) = (" + mWidth + "," + mHeight + ")");
		int min = Math.min(mWidth, mHeight);
		// The side never exceeds the smaller view dimension, so the edge clamping in show always
		// has room. For example, a 150x300 view with side 200 becomes side 150 with a half of 75.
		if (min < mAreaWidth) {
			mAreaWidth = min;
			mHalfAreaWidth = mAreaWidth >> 1;
		}
	}

	public void show() {
		// The centre is taken from the smaller of the view size and the exact screen height. A
		// 1080x1920 view with exact height 1080 is centred at (540, 540).
		int size = ViewUtil.exactHeight(getContext());
		int minw = Math.min(mWidth, size);
		int minh = Math.min(mHeight, size);
		show(minw >> 1, minh >> 1);
	}

	public void show(int x, int y) {
		Log.e(TAG, "show (x,y) = (" + x + "," + y + "), (mWidth,mHeight) = (" + mWidth + "," + mHeight + ")");
		// Cancelling a running animator also fires onAnimationEnd, which hides the view until
		// start() makes it visible again.
		mInAnimation.cancel();

		// The square is pushed back inside the view horizontally. With side 200 in a 1080-wide
		// view, x=30 gives left -70, which clamps to 0..200. x=1050 gives right 1150, which clamps
		// to 880..1080.
		mArea.left = x - mHalfAreaWidth;
		if (mArea.left < 0) {
			mArea.left = 0;
			mArea.right = mArea.left + mAreaWidth;
		} else {
			mArea.right = x + mHalfAreaWidth;
			if (mArea.right > mWidth) {
				mArea.right = mWidth;
				mArea.left = mArea.right - mAreaWidth;
			}
		}

		mArea.top = y - mHalfAreaWidth;
		if (mArea.top < 0) {
			mArea.top = 0;
			mArea.bottom = mArea.top + mAreaWidth;
		} else {
			mArea.bottom = y + mHalfAreaWidth;
			if (mArea.bottom > mHeight) {
				mArea.bottom = mHeight;
				mArea.top = mArea.bottom - mAreaWidth;
			}
		}

		// The stroke is drawn centred on the rectangle's edges, so insetting by half its width
		// keeps the whole line inside the clamped square.
		mArea.left += mHalfLineWidth;
		mArea.top += mHalfLineWidth;
		mArea.right -= mHalfLineWidth;
		mArea.bottom -= mHalfLineWidth;

		invalidate(); // update area info
		// Pivoting on the point itself makes the scale animation shrink and grow around where the
		// user tapped rather than around the view's centre.
		setPivotX(x);
		setPivotY(y);

		mInAnimation.start();
	}

	@Override
	public void draw(Canvas canvas) {
		// Only the outline is drawn, using the stroke paint configured in the constructor.
		canvas.drawRect(mArea.left, mArea.top, mArea.right, mArea.bottom, mPaint);
	}
}
