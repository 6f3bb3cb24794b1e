/*
 * Draws an on/off switch as a background bitmap with an on or off thumb bitmap dragged along a
 * horizontal track, or a vertical one when orientation is 1. onTouchEvent moves the thumb centre
 * mxy and flags press or release; draw then either places the thumb at mxy or, after release, runs
 * a settle animation in onTouchUp or onTouchUpVer that reposts itself each frame until the thumb
 * reaches an end. Only at that end does mSwitchOn change and the listener hear of it, while
 * setSwitchOn jumps the thumb straight to its resting spot.
 */
package com.teltario.flipcover.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class SwitchView extends View {

	private Bitmap mBackBmp;
	private Bitmap mOnBmp;
	private Bitmap mOffBmp;
	/**
	 * Resource ids in the order background, on, off, kept so the bitmaps can be decoded again
	 * after a detach recycles them.
	 */
	private final int[] mBmpIds;
	private int mOrientation;

	/**
	 * The s rects cover each whole bitmap; the d rects are where they land, and dOnRect and
	 * dOffRect are moved in place on every draw.
	 */
	private final Rect sOnRect;
	private final Rect sOffRect;
	private final Rect sBackRect;

	private final Rect dBackRect;
	private final Rect dOnRect;
	private final Rect dOffRect;

	static final String TAG = SwitchView.class.getName();

	private boolean mSwitchOn;

	/**
	 * Release threshold along the track for onTouchUp and onTouchUpVer, computed as ratio times
	 * the background length.
	 */
	private int offset;

	private int downX;
	private int downY;

	private boolean mTouchDown;
	private boolean mTouchUp;

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchView, defStyle, 0);
		// Styleable indices: 0 orientation, 1 on bitmap, 2 off bitmap, 3 background, 4 offset ratio
		mBmpIds = new int[] {typedArray.getResourceId(3, 0), typedArray.getResourceId(1, 0), typedArray.getResourceId(2, 0)};
		decodeBitmaps();

		// Clamped to 0.5 to 1 with default 0.5; a 200 px wide background with ratio 0.75 gives
		// offset 150.
		float ratio = Math.min(1F, Math.max(0.5F, typedArray.getFloat(4, 0.5F)));

		mOrientation = typedArray.getInt(0, 0);
		typedArray.recycle();

		sOnRect = new Rect(0, 0, mOnBmp.getWidth(), mOnBmp.getHeight());
		sOffRect = new Rect(0, 0, mOffBmp.getWidth(), mOffBmp.getHeight());
		sBackRect = new Rect(0, 0, mBackBmp.getWidth(), mBackBmp.getHeight());

		dBackRect = new Rect(0, 0, mBackBmp.getWidth(), mBackBmp.getHeight());

		// Vertical track: thumbs are centred across the width, so a 100 px background and a 60 px
		// thumb give left 20, and the height is the track length.
		if (1 == mOrientation) {
			int left = (dBackRect.right - sOnRect.right) >> 1;
			dOnRect = new Rect(left, 0, sOnRect.right + left, sOnRect.bottom);

			left = (dBackRect.right - sOffRect.right) >> 1;
			dOffRect = new Rect(left, 0, sOffRect.right + left, sOffRect.bottom);

			offset = (int) (dBackRect.bottom * ratio);
		} else {
			int top = (dBackRect.bottom - sOnRect.bottom) >> 1;
			dOnRect = new Rect(0, top, sOnRect.right, sOnRect.bottom + top);

			top = (dBackRect.bottom - sOffRect.bottom) >> 1;
			dOffRect = new Rect(0, top, sOffRect.right, sOffRect.bottom + top);

			offset = (int) (dBackRect.right * ratio);
		}

		mxy = initXY(mSwitchOn);

		Log.e(TAG, "offset = " + offset + ", dBackRect = " + dBackRect.toShortString());

	}

	public SwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchView(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after a detach decodes the bitmaps that the detach recycled.
		if (mBackBmp.isRecycled()) {
			decodeBitmaps();
		}
	}

	private void decodeBitmaps() {
		mBackBmp = BitmapFactory.decodeResource(getResources(), mBmpIds[0]);
		mOnBmp = BitmapFactory.decodeResource(getResources(), mBmpIds[1]);
		mOffBmp = BitmapFactory.decodeResource(getResources(), mBmpIds[2]);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The bitmaps are recycled here; onAttachedToWindow decodes them again.
		if (null != mBackBmp)
			mBackBmp.recycle();

		if (null != mOnBmp)
			mOnBmp.recycle();

		if (null != mOffBmp)
			mOffBmp.recycle();

		super.onDetachedFromWindow();
	}

	public void setSwitchOn(boolean on) {
		if (mSwitchOn != on) {
			mSwitchOn = on;
			mxy = initXY(on);
			postInvalidate();
		}
	}

	/**
	 * Resting thumb centre: horizontally on rests at the right end and off at the left, vertically
	 * on at the top and off at the bottom; a 200 px track with an 80 px on thumb puts on at 160.
	 */
	int initXY(boolean on) {

		return (1 == mOrientation) ? (on ? (sOnRect.bottom >> 1) : dBackRect.bottom - (sOffRect.bottom >> 1))
				: (on ? (dBackRect.right - (sOnRect.right >> 1)) : (sOffRect.right >> 1));
	}

	public interface OnSwitchChanged {
		void onSwitchTouchDown();

		void onSwitchTouchUpChanged(boolean on);
	}

	private OnSwitchChanged mOnSwitchChanged;

	public void setOnSwitchChanged(OnSwitchChanged l) {
		mOnSwitchChanged = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size is always the background bitmap's size, whatever the parent offers.
		setMeasuredDimension(dBackRect.right, dBackRect.bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	/**
	 * Thumb centre along the track axis in view pixels; it may run past either end because
	 * initTouchDownRect clamps only the drawn rect.
	 */
	private int mxy;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		final int xy = (1 == mOrientation ? y : x);
		boolean ontouch = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			// The touch only counts when it lands on the current thumb
			if (mSwitchOn) {
				// For a 200 px track with an 80 px on thumb, a horizontal touch counts only when x
				// is over 120.
				ontouch = (1 == mOrientation) ? (xy < sOnRect.bottom) : (xy > (dBackRect.right - sOnRect.right));
			} else {

				ontouch = (1 == mOrientation) ? (xy > (dBackRect.bottom - sOffRect.bottom)) : (xy < sOffRect.right);
			}

			mTouchDown = ontouch;

			if (ontouch) {
				mTouchUp = false;
				if (null != mOnSwitchChanged)
					mOnSwitchChanged.onSwitchTouchDown();
			}

			downX = x;
			downY = y;

			break;

		case MotionEvent.ACTION_MOVE:
			// ontouch keeps the press result, so the move that first leaves the background still
			// updates mxy once; after that mTouchDown is false and later moves are ignored.
			ontouch = mTouchDown;

			if (dBackRect.contains(x, y)) {
				if (ontouch) {
					mTouchUp = false;
					if (1 == mOrientation) {
						// While the drag runs along the track axis the parent is asked not to
						// intercept, so a scrolling parent cannot take the gesture; a cross-axis
						// drag leaves interception allowed.
						if (Math.abs(y - downY) > Math.abs(x - downX))
							this.getParent().requestDisallowInterceptTouchEvent(true);

					} else {
						if (Math.abs(y - downY) < Math.abs(x - downX))
							this.getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
			} else {
				// Dragged outside the background: let the thumb settle
				mTouchUp = true;
				mTouchDown = false;
			}
			break;

		default:
			// Any other action, up or cancel among them, marks release; mxy is updated and a
			// redraw posted only if the gesture began on the thumb.
			mTouchUp = true;
			ontouch = mTouchDown;
			break;
		}

		if (ontouch) {
			mxy = xy;
			powi = 0;
			postInvalidate();
		}

		return ontouch;
	}

	@Override
	public void draw(Canvas canvas) {

		// Overriding draw paints the background first and the thumb over it on every frame.
		canvas.drawBitmap(mBackBmp, sBackRect, dBackRect, null);

		if (mTouchUp) {
			if (1 == mOrientation) {
				onTouchUpVer(canvas);
			} else {
				onTouchUp(canvas);
			}
		} else {
			onTouchDown(canvas);
		}
	}

	void onTouchDown(Canvas canvas) {
		if (mSwitchOn) {
			initTouchDownRect(dOnRect, sOnRect);
			canvas.drawBitmap(mOnBmp, sOnRect, dOnRect, null);

		} else {
			initTouchDownRect(dOffRect, sOffRect);
			canvas.drawBitmap(mOffBmp, sOffRect, dOffRect, null);
		}
	}

	/**
	 * Places the thumb so its centre along the track is mxy, clamped inside the background; mxy 10
	 * with an 80 px thumb gives left -30, clamped to 0, and right 80.
	 */
	void initTouchDownRect(Rect dRect, Rect sRect) {

		if (1 == mOrientation) {
			dRect.top = mxy - (sRect.bottom >> 1);

			if (dRect.top < 0)
				dRect.top = 0;

			dRect.bottom = dRect.top + sRect.bottom;

			if (dRect.bottom > dBackRect.bottom) {
				dRect.bottom = dBackRect.bottom;
				dRect.top = dRect.bottom - sRect.bottom;
			}

		} else {
			dRect.left = mxy - (sRect.right >> 1);
			if (dRect.left < 0)
				dRect.left = 0;

			dRect.right = dRect.left + sRect.right;

			if (dRect.right > dBackRect.right) {
				dRect.right = dBackRect.right;
				dRect.left = dRect.right - sRect.right;
			}
		}

	}

	void onTouchUp(Canvas canvas) {

		// An on switch stays on only if mxy passes width minus offset, an off one turns on only
		// past offset; with width 200 and offset 150, on needs mxy over 50 and off needs over 150.
		final boolean is2On = (mSwitchOn && (mxy > (dBackRect.right - offset))) || (!mSwitchOn && (mxy > offset));

		if (is2On) {
			initTouchDownRect(dOnRect, sOnRect);
			canvas.drawBitmap(mOnBmp, sOnRect, dOnRect, null);

			if (dOnRect.right < dBackRect.right) {
				powi++;
				// Each frame moves powi*3 px further, 3, 6, 9 and so on, so four frames cover 30
				// px.
				mxy += (powi * 3);
				postInvalidate();
			} else {

				powi = 0;
				// The thumb has landed: the state is committed and the listener told, even when
				// the switch returns to the state it started in.
				mSwitchOn = true;
				mTouchUp = false;
				if (null != mOnSwitchChanged) {
					mOnSwitchChanged.onSwitchTouchUpChanged(mSwitchOn);
				}
			}

		} else {
			initTouchDownRect(dOffRect, sOffRect);
			canvas.drawBitmap(mOffBmp, sOffRect, dOffRect, null);

			if (dOffRect.left > 0) {
				powi++;
				mxy -= (powi * 3);
				postInvalidate();

			} else {
				powi = 0;
				mSwitchOn = false;
				mTouchUp = false;

				if (null != mOnSwitchChanged) {
					mOnSwitchChanged.onSwitchTouchUpChanged(mSwitchOn);
				}
			}
		}
	}

	void onTouchUpVer(Canvas canvas) {
		// Vertically on sits at the top, so is2On here selects the off thumb moving down: an off
		// switch stays off if mxy passes height minus offset, an on one turns off past offset.
		final boolean is2On = (!mSwitchOn && (mxy > (dBackRect.bottom - offset))) || (mSwitchOn && (mxy > offset));
		if (is2On) {
			initTouchDownRect(dOffRect, sOffRect);
			canvas.drawBitmap(mOffBmp, sOffRect, dOffRect, null);

			if (dOffRect.bottom < dBackRect.bottom) {
				powi++;
				mxy += (powi * 3);
				postInvalidate();
			} else {

				powi = 0;
				mSwitchOn = false;
				mTouchUp = false;

				if (null != mOnSwitchChanged) {
					mOnSwitchChanged.onSwitchTouchUpChanged(mSwitchOn);
				}
			}

		} else {

			initTouchDownRect(dOnRect, sOnRect);
			canvas.drawBitmap(mOnBmp, sOnRect, dOnRect, null);

			if (dOnRect.top > 0) {
				powi++;
				mxy -= (powi * 3);
				postInvalidate();

			} else {
				powi = 0;
				mSwitchOn = true;
				mTouchUp = false;

				if (null != mOnSwitchChanged) {
					mOnSwitchChanged.onSwitchTouchUpChanged(mSwitchOn);
				}
			}
		}
	}

	/**
	 * Frame counter of the settle animation, reset by each accepted touch and when the thumb
	 * lands.
	 */
	private int powi;
}
