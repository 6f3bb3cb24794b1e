/*
 * Runs a drag handle around a ring of targets. ACTION_DOWN grabs the handle. Each move clamps it
 * to the outer radius in moveHandle and recomputes the active target with getTargetAt. ACTION_UP
 * fires onTrigger for the target under the finger before returnHandle animates the handle back to
 * the centre. onDraw reads the same handle offset and active target, and onMeasure sizes the view
 * from the ring radius and the largest target drawable. Subclasses can call setRing again to
 * replace the whole configuration.
 */
package com.teltario.flipcover.view.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.flipcover2.R;

/**
 * Slide-to-target ring. The handle sits in the centre; dragging it past the snap radius towards one
 * of the targets spread evenly round the ring (target 0 on the right, then counter-clockwise) and
 * releasing there triggers that target. An empty (@null) entry of the target array is no target.
 * Serves the call panel, and through GlowPadViewAlarm and GlowPadViewCalendar the alarm and
 * reminder panels.
 */
public class GlowPadViewPhone extends View {

	/**
	 * Every call in this class passes 0 as the handle; onGrabbedStateChange gets 1 on grab and 0
	 * on release.
	 */
	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		default void onFinishFinalAnimation() {
		}
	}

	private OnTriggerListener mOnTriggerListener;
	/**
	 * Both arrays are kept the same length; an entry with resource id 0 has a null drawable and is
	 * never returned as a target.
	 */
	private int[] mTargetResIds = new int[0];
	private Drawable[] mTargetDrawables = new Drawable[0];
	private Drawable mHandleDrawable;
	private Drawable mOuterRing;
	private float mOuterRadius, mInnerRadius, mSnapMargin;
	private boolean mAlwaysTrackFinger;

	private boolean mGrabbed = false;
	private int mActiveTarget = -1;
	// handle position relative to the centre
	private float mHandleX, mHandleY;
	private ValueAnimator mReturnAnimator;

	public GlowPadViewPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
		// Defaults of 100dp outer radius, 32dp inner radius and 20dp snap margin apply when the
		// attributes are absent, and a missing target array means no targets.
		setRing(a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0),
				a.getDrawable(R.styleable.GlowPadView_handleDrawable),
				a.getDrawable(R.styleable.GlowPadView_outerRingDrawable),
				a.getDimension(R.styleable.GlowPadView_outerRadius, 100 * dp),
				a.getDimension(R.styleable.GlowPadView_innerRadius, 32 * dp),
				a.getDimension(R.styleable.GlowPadView_snapMargin, 20 * dp),
				a.getBoolean(R.styleable.GlowPadView_alwaysTrackFinger, false));
		a.recycle();
	}

	/** Takes the ring's look from the subclass's own attributes. */
	protected void setRing(int targetArrayId, Drawable handle, Drawable outerRing,
			float outerRadius, float innerRadius, float snapMargin, boolean alwaysTrackFinger) {
		mHandleDrawable = handle;
		mOuterRing = outerRing;
		mOuterRadius = outerRadius;
		mInnerRadius = innerRadius;
		mSnapMargin = snapMargin;
		mAlwaysTrackFinger = alwaysTrackFinger;
		if (targetArrayId == 0) {
			mTargetResIds = new int[0];
			mTargetDrawables = new Drawable[0];
		} else {
			TypedArray ta = getResources().obtainTypedArray(targetArrayId);
			mTargetResIds = new int[ta.length()];
			mTargetDrawables = new Drawable[ta.length()];
			for (int i = 0; i < mTargetResIds.length; i++) {
				mTargetResIds[i] = ta.getResourceId(i, 0);
				// A @null entry reads as resource id 0 and stays a hole at its slot, so the
				// remaining targets keep their angles.
				mTargetDrawables[i] = mTargetResIds[i] == 0 ? null : getResources().getDrawable(mTargetResIds[i]);
			}
			ta.recycle();
		}
		// Layout is requested because the measured size depends on the outer radius and the target
		// drawables.
		requestLayout();
		invalidate();
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	/** The drawable resource of the target at this index, 0 for none. */
	public int getResourceIdForTarget(int index) {
		return (index >= 0 && index < mTargetResIds.length) ? mTargetResIds[index] : 0;
	}

	/**
	 * The target whose sector holds the point (dx, dy) from the centre once it lies beyond the
	 * snap radius, or -1.
	 */
	private int getTargetAt(float dx, float dy) {
		int count = mTargetResIds.length;
		// With the defaults the snap radius is 100dp - 20dp = 80dp; any point closer to the centre
		// picks no target.
		float snapRadius = mOuterRadius - mSnapMargin;
		if (count == 0 || dx * dx + dy * dy < snapRadius * snapRadius) {
			return -1;
		}
		// The y offset is negated because screen y grows downwards, so angles run
		// counter-clockwise from the right, matching where onDraw places the targets.
		double angle = Math.atan2(-dy, dx);
		if (angle < 0) {
			angle += 2 * Math.PI;
		}
		// Rounding centres each sector on its target. With four targets, straight up (angle π/2)
		// gives 1, and 350° gives 3.89, which rounds to 4 and wraps to 0 through the modulo.
		int target = (int) Math.round(angle * count / (2 * Math.PI)) % count;
		// A hole in the target array does not fall through to a neighbour; that sector just yields
		// no target.
		return mTargetResIds[target] != 0 ? target : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false here ends the gesture for this view, so later moves and the release
			// go elsewhere.
			if (!mAlwaysTrackFinger && dx * dx + dy * dy > mInnerRadius * mInnerRadius) {
				return false;
			}
			if (mReturnAnimator != null) {
				// Cancelling keeps the return animation from overwriting the handle position while
				// the finger holds it.
				mReturnAnimator.cancel();
			}
			mGrabbed = true;
			moveHandle(dx, dy);
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onGrabbed(this, 0);
				mOnTriggerListener.onGrabbedStateChange(this, 1);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mGrabbed) {
				moveHandle(dx, dy);
			}
			return mGrabbed;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mGrabbed) {
				return false;
			}
			moveHandle(dx, dy);
			// A cancelled gesture releases the handle but never triggers, even when the handle is
			// over a target.
			int target = event.getActionMasked() == MotionEvent.ACTION_UP ? mActiveTarget : -1;
			mGrabbed = false;
			mActiveTarget = -1;
			// The listener is kept in a local so the remaining callbacks still reach it if a
			// callback clears the field, for example through recycle().
			OnTriggerListener listener = mOnTriggerListener;
			if (listener != null) {
				listener.onReleased(this, 0);
				if (target >= 0) {
					listener.onTrigger(this, target);
				}
				listener.onGrabbedStateChange(this, 0);
			}
			returnHandle();
			return true;
		}
		return false;
	}

	private void moveHandle(float dx, float dy) {
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Clamping keeps the handle on the ring. With an outer radius of 100, an offset of (300,
		// 400) at distance 500 becomes (60, 80), which still lies beyond the snap radius and
		// selects its target.
		if (dist > mOuterRadius) {
			dx = dx * mOuterRadius / dist;
			dy = dy * mOuterRadius / dist;
		}
		mHandleX = dx;
		mHandleY = dy;
		mActiveTarget = getTargetAt(dx, dy);
		invalidate();
	}

	/** Eases the handle back to the centre, then tells the listener. */
	private void returnHandle() {
		// The starting offset is captured so each frame scales it by the animated factor, which
		// runs from 1 down to 0.
		final float x = mHandleX, y = mHandleY;
		mReturnAnimator = ValueAnimator.ofFloat(1f, 0f);
		mReturnAnimator.setDuration(200);
		mReturnAnimator.setInterpolator(Ease.Cubic.easeOut);
		mReturnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				mHandleX = x * f;
				mHandleY = y * f;
				invalidate();
			}
		});
		mReturnAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Android's Animator also calls onAnimationEnd after cancel(), so a new grab or
				// recycle() during the return reaches this too.
				if (mOnTriggerListener != null) {
					mOnTriggerListener.onFinishFinalAnimation();
				}
			}
		});
		mReturnAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int targetSize = 0;
		for (Drawable d : mTargetDrawables) {
			if (d != null) {
				targetSize = Math.max(targetSize, Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
			}
		}
		// Targets sit centred on the ring, so half of the largest one sticks out on each side.
		// With a 100px radius and 48px targets, the content is 248px before padding.
		int size = (int) (2 * mOuterRadius) + targetSize;
		setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		if (mOuterRing != null) {
			drawAt(canvas, mOuterRing, cx, cy, (int) mOuterRadius, 255);
		}
		int count = mTargetDrawables.length;
		for (int i = 0; i < count; i++) {
			Drawable d = mTargetDrawables[i];
			if (d != null) {
				double angle = 2 * Math.PI * i / count;
				// Target i sits at angle 2πi/count, with y subtracted to match the
				// counter-clockwise order used by getTargetAt.
				drawAt(canvas, d, cx + (float) (mOuterRadius * Math.cos(angle)),
						cy - (float) (mOuterRadius * Math.sin(angle)),
						d.getIntrinsicWidth() / 2, i == mActiveTarget ? 255 : (mGrabbed ? 200 : 128));
			}
		}
		if (mHandleDrawable != null) {
			drawAt(canvas, mHandleDrawable, cx + mHandleX, cy + mHandleY,
					mHandleDrawable.getIntrinsicWidth() / 2, 255);
		}
	}

	private static void drawAt(Canvas canvas, Drawable d, float x, float y, int half, int alpha) {
		// The bounds are a square reaching half on each side of the point, taken from the
		// drawable's width alone.
		d.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
		d.setAlpha(alpha);
		d.draw(canvas);
	}

	/** Stops the handle animation and lets go of the listener and drawables. */
	public void recycle() {
		if (mReturnAnimator != null) {
			mReturnAnimator.cancel();
			mReturnAnimator = null;
		}
		mOnTriggerListener = null;
		mHandleDrawable = null;
		mOuterRing = null;
		// A new array of nulls keeps the count and the resource ids, so hit-testing and
		// getResourceIdForTarget still work while drawing and measuring skip the targets.
		mTargetDrawables = new Drawable[mTargetResIds.length];
	}
}
