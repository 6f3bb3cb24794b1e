/*
 * Playback status strip with total and elapsed time labels, a circular ProgressView and a
 * play/pause button. reset loads the length, position and playback rate. start shows the pause
 * icon and posts handler message 1, whose handling advances the position by 1000 × rate ms each
 * second and redraws; stop and detaching remove that message. The inner ProgressView paints a
 * filled disc, a ring, and a white arc whose sweep is the played fraction.
 */
package com.teltario.flipcover.view.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover.mediator.MediaClient;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class MusicStatesView extends LinearLayout {
	static final String TAG = MusicStatesView.class.getName();

	public MusicStatesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MusicStatesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MusicStatesView(Context context) {
		this(context, null, 0);
	}

	private TextView mAllTimeV;
	private TextView mCurrentTimeV;
	private ProgressView mProgressV;
	private ImageView mPlayState;
	/**
	 * The length defaults to one minute until reset supplies one.
	 */
	private long mAllTime = 60000;
	private long mCurrentTime;
	private float mRate;
	private long mSpeed;

	public void reset(long allTime, long currentTime, float rate) {
		Log.e(TAG, "allTime = " + allTime + ", current = " + currentTime + ", rate = " + rate);
		mAllTime = allTime;
		mCurrentTime = currentTime;
		mRate = rate;
		// This is the number of milliseconds added per one-second tick; for example, rate 1.5
		// gives 1500.
		mSpeed = (long) (1000 * mRate);
		if (mAllTimeV != null) {
			// A length of zero or less shows the n_a string instead of a time.
			mAllTimeV.setText(mAllTime > 0 ? MediaClient
					.formatMillis(mAllTime) : getContext().getString(
					R.string.n_a));
		}
		updateCurrentTime();
		invalidateProgress();
	}

	public void reset(long allTime) {
		reset(allTime, mCurrentTime, mRate);
	}

	public void stop() {
		if (mPlayState != null) {
			mPlayState.setImageResource(R.drawable.sel_play);
		}
		mHandler.removeMessages(1);
	}

	public void start() {
		if (mPlayState != null) {
			mPlayState.setImageResource(R.drawable.sel_pause);
		}
		mHandler.removeMessages(1);
		// Removing first keeps only one pending tick, even if start is called repeatedly.
		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	public void setOnPlayClickedListener(OnClickListener l) {
		if (mPlayState != null) {
			mPlayState.setOnClickListener(l);
		}
	}

	public void setPlayAlpha(float alpha) {
		if (mPlayState != null) {
			mPlayState.setAlpha(alpha);
		}
	}

	/**
	 * Both branches hide the labels: fm chooses GONE, which frees their space, over INVISIBLE,
	 * which keeps it.
	 */
	public void updateView(boolean fm) {
		if (fm) {
			mAllTimeV.setVisibility(View.GONE);
			mCurrentTimeV.setVisibility(View.GONE);
		} else {
			mAllTimeV.setVisibility(View.INVISIBLE);
			mCurrentTimeV.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAllTimeV = findViewById(R.id.music_time_all);
		mCurrentTimeV = findViewById(R.id.music_time_play);
		mProgressV = findViewById(R.id.music_progress);
		mPlayState = findViewById(R.id.music_play);
	}

	void handleUpdate() {
		// With a known length, ticking stops once that length is reached and the position is
		// clamped to it. With no length, the clock runs on indefinitely.
		mCurrentTime += mSpeed;
		if (mAllTime > 0) {
			if (mCurrentTime >= mAllTime) {
				mCurrentTime = mAllTime;
			} else {
				mHandler.sendEmptyMessageDelayed(1, 1000);
			}
		} else {
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
		updateCurrentTime();
		invalidateProgress();
	}

	void updateCurrentTime() {
		if (mCurrentTimeV != null) {
			mCurrentTimeV.setText(MediaClient.formatMillis(mCurrentTime));
		}
	}

	void invalidateProgress() {
		if (mProgressV != null) {
			if (mAllTime > 0) {
				// This passes the played fraction; for example, 30000 of 120000 ms is 0.25, a
				// quarter-circle arc.
				mProgressV.invalidate(mCurrentTime / (float) mAllTime);
			} else {
				mProgressV.invalidate(0);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			handleUpdate();
		};
	};

	public static class ProgressView extends View {
		public ProgressView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			// Attribute indices 0 and 1 give the background and ring colors, with fixed fallbacks.
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.ProgressView, defStyle, 0);
			mColorBack = a.getColor(0,
					0xffc75b6c);
			mColorCircle = a.getColor(1,
					0xffa17980);
			a.recycle();

			// The stroke width is 2 dp converted to whole pixels.
			mStrokWidth = (int) (2 * context.getResources()
					.getDisplayMetrics().density);

		}

		public ProgressView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ProgressView(Context context) {
			this(context, null, 0);
		}

		private int mWidth;
		private int mHeight;
		private int cx;
		private int cy;
		private int mCircleRadius;
		private int mStrokRadius;
		private int mStrokWidth;
		private final Paint mPaint = new Paint();
		private final RectF mRectF = new RectF();
		private int mColorBack;
		private int mColorCircle;
		private float mAngle;

		public void invalidate(float angle) {
			mAngle = angle;
			// postInvalidate lets callers trigger a redraw from any thread.
			postInvalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mWidth = w;
			mHeight = h;
			cx = (mWidth >> 1);
			cy = (mHeight >> 1);
			mCircleRadius = (cx < cy ? cx : cy);
			// The ring is inset by half its stroke so it stays inside the view. For example,
			// 100×80 at density 2 gives radius 40, stroke 4 and ring radius 38.
			mStrokRadius = mCircleRadius - (mStrokWidth >> 1);

			mRectF.left = cx - mStrokRadius;
			mRectF.top = cy - mStrokRadius;
			mRectF.right = cx + mStrokRadius;
			mRectF.bottom = cy + mStrokRadius;
		}

		@Override
		public void draw(Canvas canvas) {
			mPaint.setColor(mColorBack);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);
			canvas.drawCircle(cx, cy, mCircleRadius, mPaint);

			mPaint.reset();
			mPaint.setColor(mColorCircle);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mStrokWidth);
			mPaint.setAntiAlias(true);
			canvas.drawCircle(cx, cy, mStrokRadius, mPaint);

			mPaint.setColor(0xffffffff);
			// The arc starts at twelve o'clock (-90°) and sweeps clockwise by 360° times the
			// fraction.
			canvas.drawArc(mRectF, -90, (float) 360 * mAngle, false, mPaint);
		}
	}
}
