/*
 * Draws the animated ring around the 8-ball. Two arcs in the ring colour grow from the top in
 * opposite directions while a white arc fills the rest of the circle, until the coloured arcs meet
 * at the bottom. A worker thread advances the sweep angles 50 times, 30 ms apart, and after each
 * step posts a message to a Handler. The Handler invalidates the view so onDraw paints the current
 * angles. Nothing is drawn unless allowDraw is true.
 */
package com.teltario.flipcover.view.magic8ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.teltario.flipcover.R;

public class UserCircleView extends View {
	
	private final String LOG_TAG = UserCircleView.class.getSimpleName();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG), 
			
			mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Clears no flags and sets bitmap filtering for every draw.
	 */
	private PaintFlagsDrawFilter mDrawFilter = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	private final RectF mArcRect = new RectF();
	
	/**
	 * Until setBackgroundView supplies real bounds, the arc box spans 100 to 500 on both axes.
	 */
	private final int DEFAULT_XCENTER = 300;
	private final int DEFAULT_YCENTER = 300;
	private final int DEFAULT_RADIUS = 200;

	private int xCenter = DEFAULT_XCENTER;
	private int yCenter = DEFAULT_YCENTER;
	private float mRadius = DEFAULT_RADIUS;
	
	/**
	 * 50 steps of 3.6 degrees bring each arc to 180, over about 1.5 s.
	 */
	private final int DRAW_INTERVAL = 30;
	private final int DRAW_TIMES = 50;
	
	private final int MSG_FRESH_VIEW = 101;
	
	private final int ANGLE_START = 270;
	
	private float startAngle1 = ANGLE_START;
	private float startAngle2 = ANGLE_START;
	private float sweepAngle1, sweepAngle2;
	
	private Resources mResources;
	private DrawTimeThread mTimeThread;
	
	private View mBKView;
	
	public boolean allowDraw = false;
	
	public UserCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context c) {
		mResources = c.getResources();
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(
				mResources.getDimension(R.dimen.ball_circle_line_width));
		mPaint.setColor(mResources.getColor(R.color.ball_around_circle));
		
		mPaint2.setDither(true);
		mPaint2.setAntiAlias(true);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setStrokeWidth(
				mResources.getDimension(R.dimen.ball_circle_line_width));
		mPaint2.setColor(Color.WHITE);
		
		if (mBKView == null) {
			xCenter = DEFAULT_XCENTER;
			yCenter = DEFAULT_YCENTER;
			mRadius = DEFAULT_RADIUS;
		}
		setRect(xCenter, yCenter, mRadius);
	}

	/**
	 * Takes the centre and radius from the background view's layout bounds the first time a
	 * non-null view is given; later calls change nothing. For left 100 and right 500, the centre x
	 * is 300 and the radius 198.
	 */
	public void setBackgroundView(View bk) {
		if (mBKView == null) {
			this.mBKView = bk;
			if (mBKView != null) {
				xCenter = (mBKView.getLeft() + mBKView.getRight()) / 2;
				yCenter = (mBKView.getTop() + mBKView.getBottom()) / 2;
				mRadius = mBKView.getWidth() / 2.0f - 2.0f;
				setRect(xCenter, yCenter, mRadius);
			}
		}
	}

	public void startAnimation() {
		Log.d(LOG_TAG, "UserCircleView: startAnimation");
		resetAngle();
		startTimeThread();
	}
	
	private void resetAngle() {
		sweepAngle1 = 0;
		sweepAngle2 = 0;
	}

	public void stopAnimation() {
		if (mTimeThread != null) {
			mTimeThread.onDestroy();
		}
	}
	
	private void startTimeThread() {
		startDrawTimeThread();
	}

	private class DrawTimeThread extends Thread {
		private boolean bQuit = false;

		public DrawTimeThread() {

		}

		@Override
		public void run() {
			doDrawTimeCount();
		}

		private void doDrawTimeCount() {
			// Each step is 360/100 = 3.6 degrees; step2 is negative, so the second arc sweeps the
			// other way from the top.
			double step1 = 360 / 100.0, step2 = -360 / 100.0;
			
			for (int i = 0; i < DRAW_TIMES; i++) {
				try {
					if (!bQuit) {
						sweepAngle1 += step1;
						sweepAngle2 += step2;
						// Floating-point sums can pass 180 slightly on the last step; clamping
						// keeps the white arc's sweep, 360 - 2 * sweepAngle1, from going negative.
						if (sweepAngle1 > 180) {
							Log.w(LOG_TAG, "sweepAngle1: " + sweepAngle1
									+ ", sweepAngle2: " + sweepAngle2
									+ " at " + i);
							sweepAngle1 = 180;
							sweepAngle2 = -180;
						}
						// invalidate must run on the view's thread, so the worker only sends a
						// message.
						mHandler.sendEmptyMessage(MSG_FRESH_VIEW);
						
						Thread.sleep(DRAW_INTERVAL);
					} else {
						Log.d(LOG_TAG, "DrawTimeRunnable quit");
						break;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}

		/**
		 * The interrupt wakes a sleeping thread, and its InterruptedException also ends the loop.
		 */
		public void onDestroy() {
			bQuit = true;
			this.interrupt();
		}

	}

	/**
	 * Stops any running counter first, so only one thread changes the angles at a time.
	 */
	private void startDrawTimeThread() {
		stopAnimation();
		mTimeThread = new DrawTimeThread();
		mTimeThread.start();
	}

	private void setRect(int centerX, int centerY, float radius) {
		mArcRect.top = centerY - radius;
		mArcRect.bottom = centerY + radius;
		mArcRect.left = centerX - radius;
		mArcRect.right = centerX + radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(mDrawFilter);

		paintArcRect(canvas);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FRESH_VIEW:
				invalidate();
				break;
			}
		}

	};

	/**
	 * After 10 steps sweepAngle1 is 36 and sweepAngle2 is -36, so the coloured arcs span 234 to
	 * 306 degrees and the white arc runs from 306 for 288 degrees, round to 234.
	 */
	private void paintArcRect(Canvas canvas) {
		if (!allowDraw)
			return;
		
		canvas.drawArc(mArcRect, startAngle1, sweepAngle1, false, mPaint);
		
		canvas.drawArc(mArcRect, startAngle2, sweepAngle2, false, mPaint);
		
		canvas.drawArc(mArcRect, startAngle1 + sweepAngle1, 360 - sweepAngle1 * 2, false, mPaint2);
	}
}
