/*
 * Draws the cover screen's colored ring, the black mask around and below it and an optional
 * battery overlay, and turns long presses and drags on the ring into sector selections for a
 * CoverMediatorView. onLocationConfigChanged computes the geometry from the view size and the
 * left, top and right margins, and draw paints from that cached state. Cover lists arrive through
 * the CoverMonitor callback, fix the current index and colors, and go to the mediator, which
 * reports page changes back through CircleUpdateCallback. A touch in the ring becomes a press only
 * after 150 ms: the next move runs doActionDown, later moves doActionMove, and other actions such
 * as up or cancel doActionUp.
 */
package com.teltario.flipcover.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.BatteryStatus;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.battery.BatteryCover;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.R;

import java.util.List;

public class CoverView extends View {
	final static String TAG = CoverView.class.getName();

	private final Paint mPaint = new Paint();
	private final RectF mRectF = new RectF();

	// typeArray values
	private int mCircleWidth;
	/**
	 * Color the ring takes while pressed; 0 means the ring keeps its app colors and only the
	 * battery overlay is redrawn on press and release.
	 */
	private int mCicleDownColor;
	/**
	 * Extra touch tolerance around the ring: it widens the inner bound fully and the outer bound
	 * only as far as the smaller side margin allows.
	 */
	private int mActionExpandWidth;

	private int mOutRadius;
	private int mInRadius;
	/**
	 * Squared touch-band limits, compared with squared distances from the center so no square root
	 * is needed per touch event.
	 */
	private int mOutRadiusSquare;
	private int mInRadiusSquare;
	/**
	 * Stroke radius and width of the black ring that covers from the inner radius out to the
	 * farther top corner.
	 */
	private int mBackCircleRadius;
	private int mBackCircleWidth;

	/**
	 * Last size seen by onSizeChanged; 0 before the first layout, which is how onAttachedToWindow
	 * tells whether geometry exists yet.
	 */
	private int mWidth;
	private int mHeight;
	private int cx;
	private int cy;
	/**
	 * Angle of one cover's sector, 2π divided by the cover count, and its half; with 4 covers they
	 * are π/2 and π/4.
	 */
	private float mAppAngle;
	private float mHalfAppAngle;

	private VelocityTracker mVelocityTracker;

	private List<CoverInfo> mCoverInfos;
	private int mCurrentIndex;
	private String mCurrentTag;
	private Bundle mCurrentAttrs;
	/**
	 * Colors of the current gradient, kept so onLocationConfigChanged can rebuild the shader when
	 * the ring rectangle moves.
	 */
	private int[] mCurrentColors;
	private Shader mColorShader;

	/**
	 * True from doActionDown until doActionUp; while set, app colors and the battery overlay are
	 * suppressed.
	 */
	private boolean mIsDownInCircle;
	/**
	 * Set by mHandler once a press has lasted 150 ms; only then do moves start selecting covers.
	 */
	private boolean mIsLongPressActived;
	private CoverMediatorView mCoverMediator;
	/**
	 * Angle and index at press start; doActionMove lays sectors out around this angle, and
	 * doActionUp compares the index to report a changed cover.
	 */
	private float mActionDownAngle;
	private int mActionDownIndex;

	/**
	 * Level drawn by the plug-in fill animation; 0 means no animation is running and the real
	 * level is drawn.
	 */
	private int mBatteryLevelPlugin = 0;
	/**
	 * Time the current cover began to be shown, 0 until the first sendAppTiming call.
	 */
	private long mAppInTime;

	/**
	 * Any message, in practice message 1 sent 150 ms after a down in the ring, marks the long
	 * press active; removing the message before then cancels it.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mIsLongPressActived = true;
		}
	};

	/**
	 * Registered with CoverMonitor on attach and removed on detach.
	 */
	private final MonitorCallback mMonitorCallback = new MonitorCallback() {
		@Override
		public void onAppSettingChanged(List<CoverInfo> infos) {
			setAppInfos(infos);
		}

		@Override
		public void onRefreshBatteryInfo(final BatteryStatus status) {
			Log.e(TAG, "onRefreshBatteryInfo isPluggedIn = " + status.isPluggedIn()
					+ ", isBatteryLow = " + status.isBatteryLow() + ", level = " + status.level);
			// The previous status is kept so a change from unplugged, or from no status yet, to
			// plugged in starts the fill animation instead of a plain redraw.
			final BatteryStatus tmpStatus = mBatteryStatus;
			mBatteryStatus = status;
			if (needInvalidateBattery(mCurrentTag, mBatteryStatus)) {
				if (mBatteryStatus.isPluggedIn() && (tmpStatus == null || !tmpStatus.isPluggedIn())) {
					invalidateBatteryLevelPlugin();
				} else {
					invalidateBattery();
				}
			}
		}

		@Override
		public void onScreenTurnedOn() {
			Log.e(TAG, "onScreenTurnedOn");
			// The preference defaults to true, so the hint shows on screen-on unless it was turned
			// off.
			if (Preferences.getBoolean(getContext(), "KEY_SHOW_HINT", true)) {
				showCoverHint(true);
			}
		}

		@Override
		public void onScreenTurnedOff(int why) {
		}

		@Override
		public void onAppDataChanged(String tag, String childTag, Bundle data) {
			if ("Weather".equals(tag)) { // Weather-Setting
				// Weather data recolors the ring only while Weather is the current cover and the
				// view is enabled and not pressed.
				if (tag.equals(mCurrentTag) && isUseAppSelfColors()) {
					invalidateSelf(data.getIntArray("KEY_VALUE_OBJ"));
				}
			} else if ("QuickSetting".equals(tag)) { // QSet-Setting
				if ("QuicksetAdjust".equals(childTag)) {
					final int[] datas = data.getIntArray("KEY_VALUE_OBJ");
					// The first three values are the left, top and right margins; negatives are
					// clamped to 0 in the passed array, then stored, and the geometry is
					// recomputed and redrawn at once.
					if (datas != null && datas.length >= 3) {
						if (datas[0] < 0) datas[0] = 0;
						if (datas[1] < 0) datas[1] = 0;
						if (datas[2] < 0) datas[2] = 0;
						Preferences.putInt(getContext(), "KEY_MARGIN_LEFT", datas[0]);
						Preferences.putInt(getContext(), "KEY_MARGIN_TOP", datas[1]);
						Preferences.putInt(getContext(), "KEY_MARGIN_RIGHT", datas[2]);
						onLocationConfigChanged(datas[0], datas[1], datas[2], 0);
						invalidateSelf();
					}
				}
			}
		}
	};

	/**
	 * Each run redraws and, while the drawn level is below the real one, steps it by one and
	 * reposts itself after 10 ms; from level 1 to 80 that is 79 steps, roughly 0.8 s.
	 */
	private final Runnable mBatteryUpdateRunner = new Runnable() {
		@Override
		public void run() {
			postInvalidate();
			if (mBatteryLevelPlugin < mBatteryStatus.level) {
				mBatteryLevelPlugin++;
				getHandler().postDelayed(mBatteryUpdateRunner, 10);
			}
		}
	};

	private BatteryCover mBatteryCover;
	private BatteryStatus mBatteryStatus;

	/**
	 * Handed to the mediator so its pager can report selection, scrolling, enable changes and
	 * color requests back to this view.
	 */
	private final CircleUpdateCallback mOnPageChangeCallback = new CircleUpdateCallback() {
		@Override
		public void onPageSelected(int position) {
			if (mCoverInfos != null && mCoverInfos.size() > 0) {
				final String lastTag = mCurrentTag;
				final int size = mCoverInfos.size();
				// Wrap the position into the range of the list
				final int where = position % size;

				// For example, with 5 covers position 7 selects cover 2.
				final CoverInfo info = mCoverInfos.get(where);
				mCurrentTag = info.tag;
				mCurrentAttrs = info.attrs();

				Log.e(TAG, "onPageSelected position = " + where + ", mCurrentTag = " + mCurrentTag
						+ ", mCurrentAttrs = " + mCurrentAttrs);
				CoverMonitor.instance(getContext())
						.dispatchPagerChanged(mIsDownInCircle, mCurrentTag, mCurrentAttrs);
				// invalidateSelf moves mCurrentIndex and repaints only when the index changed and
				// the ring is enabled and not pressed.
				invalidateSelf(where);
				invalidateBatteryToast();
				// Sends the new tag through GA and closes the timing of the previous tag via
				// sendAppTiming.
				sendGAInfomation(mCurrentTag, lastTag);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Hides the hint once the pager has moved more than a quarter page either way.
			if (Math.abs(positionOffset) > 0.25f) {
				showCoverHint(false);
			}
		}

		@Override
		public void onEnableChanged(boolean enable) {
			setEnabled(enable);
			// Disabling during a press ends the press here, since onTouchEvent ignores every event
			// while disabled.
			if (!enable && mIsDownInCircle) {
				doActionUp();
			} else {
				invalidateBattery();
			}
		}

		@Override
		public void invalidateSelfColor(int[] colors) {
			Log.e(TAG, "CircleUpdateCallback.invalidateSelfColor colors.length = " + (colors == null ? 0 : colors.length));
			// A gradient needs at least two colors; fewer fall back to the current cover's own
			// colors.
			if (colors != null && colors.length > 1) {
				CoverView.this.invalidateSelf(colors);
			} else {
				invalidateSelfColor();
			}
		}

		@Override
		public void invalidateSelfColor() {
			CoverView.this.invalidateSelf();
		}
	};

	public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Attributes are read by index into the CoverView styleable: 0 ring width, 1 touch
		// expansion, 2 pressed color.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverView,
				defStyleAttr, 0);
		mCircleWidth = typedArray.getDimensionPixelSize(0, 0);
		mCicleDownColor = typedArray.getColor(2, 0x00000000);
		mActionExpandWidth = typedArray.getDimensionPixelSize(1, 0);

		typedArray.recycle();

		Log.e(TAG, "CoverView constructor VERSION:" + CoverMonitor.VERSION);
	}

	public CoverView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverView(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A reattach keeps the size, so onSizeChanged does not run again; what detach dropped is
		// restored here.
		if (mBatteryCover == null && mWidth > 0) mBatteryCover = new BatteryCover(getContext(), mRectF);
		if (mCoverMediator != null) mCoverMediator.setCircleUpdateCallback(mOnPageChangeCallback);
		CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback, true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cover data, shader, battery cover and status are dropped here, so nothing is drawn from
		// them until setAppInfos and onRefreshBatteryInfo supply them again.
		mCoverInfos = null;
		mColorShader = null;
		mBatteryCover = null;
		mBatteryStatus = null;
		resetBatteryUpdateRunner();

		// Closes the timing of the cover shown at detach.
		sendAppTiming(mCurrentTag);

		CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
		super.onDetachedFromWindow();
	}

	/**
	 * Null or empty lists are ignored and the previous list stays.
	 */
	void setAppInfos(List<CoverInfo> infos) {
		Log.e(TAG, "setAppInfos mCoverInfos = " + infos);
		if (infos != null && infos.size() > 0) {
			mCoverInfos = infos;

			mAppAngle = (float) Math.PI * 2 / mCoverInfos.size();
			mHalfAppAngle = mAppAngle / 2;

			int index;
			// With auto-clock on, the Clock cover is chosen and gets a SAVE_DATA_TAG of ClockClock
			// merged into its data; otherwise the last saved tag is looked up.
			if (SettingCommonUtil.getInstance(getContext()).autoShowClock()) {
				index = CoverInfo.index(mCoverInfos, "Clock");
				if (index >= 0) {
					CoverInfo info = mCoverInfos.get(index);
					Bundle bundle = new Bundle();
					bundle.putString("SAVE_DATA_TAG", "ClockClock");
					info.combineData(bundle);
				}
			} else {
				index = CoverInfo.index(mCoverInfos,
						Preferences.getString(getContext(), "KEY_CURRENT_TAG", "Clock"));
			}

			// Fallbacks are the Clock cover, then the middle entry; with 5 or 4 covers that is
			// index 2.
			if (index < 0) index = CoverInfo.index(mCoverInfos, "Clock");
			if (index < 0) index = infos.size() >> 1;

			final CoverInfo info = mCoverInfos.get(index);
			mCurrentIndex = index;
			mCurrentTag = info.tag;
			mCurrentAttrs = info.attrs();
			mCurrentColors = info.colors;
			// Before the first layout cx and mRectF are still zero, so onLocationConfigChanged
			// rebuilds this gradient once the size is known.
			if (mCurrentColors != null && mCurrentColors.length > 1) {
				mColorShader = new LinearGradient(cx, mRectF.top, cx, mRectF.bottom, mCurrentColors,
						null, Shader.TileMode.CLAMP);
			}
			Log.e(TAG, "setAppInfos mCurrentIndex = " + mCurrentIndex + ", mCurrentTag = " + mCurrentTag);

			if (mCoverMediator != null) mCoverMediator.setAppInfos(mCoverInfos, mCurrentIndex);
			invalidateSelf();
		}
	}

	public void setCoverHostView(CoverMediatorView hostView) {
		Log.e(TAG, "setCoverHostView view = " + hostView + ", mCoverInfos = " + mCoverInfos);
		mCoverMediator = hostView;
		mCoverMediator.setCircleUpdateCallback(mOnPageChangeCallback);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.e(TAG, "onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);

		// Geometry is recomputed only on a real size change, using the margins from ViewUtil.
		if (mWidth != w || mHeight != h) {
			mWidth = w;
			mHeight = h;
			onLocationConfigChanged(ViewUtil.coverLeft(getContext()), ViewUtil.coverTop(getContext()),
					ViewUtil.coverRight(getContext()), 0);
		}
	}

	private void onLocationConfigChanged(int left, int top, int right, int bottom) {
		// Works on the square of the smaller side. Example: 400 px, margins 20 each and ring width
		// 30 give circleW 360, outer radius 180, inner 150 and center (200, 200).
		final int width = mWidth < mHeight ? mWidth : mHeight;
		final int circleW = width - left - right;
		mOutRadius = circleW >> 1;
		mInRadius = mOutRadius - mCircleWidth;

		// With expansion 10 and margins 20 the touch band runs from 140 to 190 px, squares 19600
		// to 36100.
		final int r = Math.min(mActionExpandWidth, Math.min(left, right));
		mOutRadiusSquare = (mOutRadius + r) * (mOutRadius + r);
		mInRadiusSquare = (mInRadius - mActionExpandWidth) * (mInRadius - mActionExpandWidth);

		cx = mOutRadius + left;
		cy = mOutRadius + top;
		// Distance from the center to the farther top corner, rounded; the black stroke then spans
		// the inner radius out to it. In the example backR is 283, width 133 and radius 217.
		int backR = (int) (Math.max(Math.sqrt(cx * cx + cy * cy),
				Math.sqrt((width - cx) * (width - cx) + cy * cy)) + 0.5);
		mBackCircleWidth = backR - mInRadius;
		mBackCircleRadius = backR - (mBackCircleWidth >> 1);

		// The ring stroke is 4 px wider than mCircleWidth, so the path sits half that stroke
		// inside the outer radius; in the example 180 - 17 = 163 and the stroke covers 146 to 180.
		final int cw = mOutRadius - ((mCircleWidth + 4) >> 1);
		mRectF.left = cx - cw;
		mRectF.top = cy - cw;
		mRectF.right = cx + cw;
		mRectF.bottom = cy + cw;

		if (mCoverMediator != null) {
			// The mediator gets center, inner radius and usable diameter.
			mCoverMediator.setConfigs(new int[] { cx, cy, mInRadius, circleW });
		}
		if (mCurrentColors != null && mCurrentColors.length > 1) {
			mColorShader = new LinearGradient(cx, mRectF.top, cx, mRectF.bottom, mCurrentColors,
					null, Shader.TileMode.CLAMP);
		}

		// A new BatteryCover is built from the moved rectangle in both branches; the fill
		// animation starts only when there was no cover yet and the charger is connected.
		if (mBatteryCover == null && mBatteryStatus != null && mBatteryStatus.isPluggedIn()) {
			mBatteryCover = new BatteryCover(getContext(), mRectF);
			invalidateBatteryLevelPlugin();
		} else {
			mBatteryCover = new BatteryCover(getContext(), mRectF);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}

	/**
	 * Overrides draw without calling super, so the View's own background and onDraw don't run; all
	 * painting happens here from cached geometry.
	 */
	@Override
	public void draw(Canvas canvas) {
		canvas.drawARGB(0, 0, 0, 0); // Clear canvas
		mPaint.reset();
		mPaint.setAntiAlias(true);
		// Black background around the ring and below it
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBackCircleWidth);
		canvas.drawCircle(cx, cy, mBackCircleRadius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		// The fill starts 4 px below the ring's bottom edge and runs to the view's bottom.
		canvas.drawRect(0, cy + mOutRadius + 4, mWidth, mHeight, mPaint);
		// Colorful ring
		mPaint.reset();
		mPaint.setShader(mColorShader);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mCircleWidth + 4);
		mPaint.setAntiAlias(true);
		canvas.drawArc(mRectF, 0, 360, false, mPaint);

		// Battery state
		if (needInvalidateBattery()) {
			mBatteryCover.draw(mCurrentTag, canvas, mPaint, mBatteryStatus,
					mBatteryLevelPlugin > 0 ? mBatteryLevelPlugin : mBatteryStatus.level);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled, the view consumes nothing, so touches pass through.
		if (!isEnabled()) return false;

		final int x = (int) event.getX();
		final int y = (int) event.getY();

		boolean ret = false;

		// The tracker is kept across events and released only when an active press ends.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Every action not listed below, such as up or cancel, lands here: it cancels a pending
		// long press and, if a press was active, calls setOnClickTouchHandledTime on the mediator
		// callback if any and ends the press.
		default:
			mHandler.removeMessages(1);
			mIsLongPressActived = false;
			if (mIsDownInCircle) {
				final CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
				if (mc != null) mc.setOnClickTouchHandledTime();
				doActionUp();
				trackerRecycle();
				ret = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			// A second finger during an active press is consumed without restarting the timer.
			if (mIsDownInCircle) {
				ret = true;
				break;
			}
			// A down counts only inside the touch band; the press starts after 150 ms unless
			// message 1 is removed first.
			final int squares = xySquares(x - cx, y - cy);
			if (isInCircle(squares)) {
				mIsLongPressActived = false;
				// Delay 150ms to check long-pressed
				mHandler.removeMessages(1);
				mHandler.sendEmptyMessageDelayed(1, 150);
				ret = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// After the delay, the first move starts the press and later ones select sectors; y is
			// flipped so angles grow counter-clockwise from the positive x axis.
			if (mIsLongPressActived) {
				ret = true;
				if (mIsDownInCircle) {
					doActionMove(x - cx, cy - y);
				} else {
					doActionDown(x - cx, cy - y);
				}
				break;
			}
			// Before the delay, leaving the band cancels the pending long press.
			final int squares2 = xySquares(x - cx, y - cy);
			if (isInCircle(squares2)) {
				ret = true;
			} else {
				mHandler.removeMessages(1);
			}
			break;
		}
		return ret;
	}

	/**
	 * Records the start angle and index that doActionMove measures from; the pressed color is
	 * shown, or the battery overlay refreshed when none is set.
	 */
	void doActionDown(int x, int y) {
		mIsDownInCircle = true;
		showCoverHint(false);
		Log.e(TAG, "doActionDown mCicleDownColor = " + mCicleDownColor
				+ ", mCurrentTag = " + mCurrentTag + ", mCurrentAttrs = " + mCurrentAttrs);
		CoverMonitor.instance(getContext())
				.dispatchPagerChanged(mIsDownInCircle, mCurrentTag, mCurrentAttrs);
		if (mCoverInfos != null && mCoverInfos.size() > 0) {
			if (mCicleDownColor != 0) {
				invalidateSelf(new int[] { mCicleDownColor, mCicleDownColor });
			} else {
				invalidateBattery();
			}
			if (mCoverMediator != null) {
				mActionDownAngle = angle(x, y);
				mActionDownIndex = mCurrentIndex;
				mCoverMediator.doActionDown(mCurrentIndex, mActionDownAngle);
			}
			GA.sendCircleShowHide(getContext());
			GA.sendCircleShow(getContext(), mCurrentTag);
		}
	}

	void doActionMove(int x, int y) {
		// Cover i spans (a + (i - d - 1/2)s, a + (i - d + 1/2)s], with a the press angle, d the
		// press index and s the sector angle; the first loop tries d and the covers after it
		// counter-clockwise, the second the covers before it clockwise.
		if (mCoverInfos == null || mCoverInfos.size() <= 0) return;
		final float toAngle = angle(x, y);
		final int size = mCoverInfos.size();
		int index = -1;
		// -TWO_PI marks "angle not inside the checked sector"
		float where = -TWO_PI;

		float toStart = mActionDownAngle + mHalfAppAngle;
		float toEnd = toStart - mAppAngle;

		float froEnd = toEnd;
		float froStart;
		for (int i = mActionDownIndex; i < size; ++i) {
			where = checkAngle(toAngle, froEnd, toStart);
			if (Float.compare(where, -TWO_PI) != 0) {
				index = i;
				break;
			}
			froEnd = toStart;
			toStart += mAppAngle;
		}
		if (index == -1) {
			froEnd = toEnd - mAppAngle;
			froStart = toEnd;
			for (int i = mActionDownIndex - 1; i >= 0; --i) {
				where = checkAngle(toAngle, froEnd, froStart);
				if (Float.compare(where, -TWO_PI) != 0) {
					index = i;
					break;
				}
				froStart = froEnd;
				froEnd -= mAppAngle;
			}
		}

		where = getOffsetProgress(where, mHalfAppAngle);
		// Example: 4 covers, press at angle 0 on cover 1; a finger at π/2 misses (-π/4, π/4] and
		// falls in cover 2's (π/4, 3π/4] with offset 0, so the mediator gets index 2 and progress
		// 0. With no match, index stays -1 and progress clamps to -1.
		if (mCoverMediator != null) mCoverMediator.doActionMove(index, where);
	}

	void doActionUp() {
		Log.e(TAG, "doActionUp mCicleDownColor = " + mCicleDownColor
				+ ", mCurrentTag = " + mCurrentTag + ", mCurrentAttrs = " + mCurrentAttrs);
		mIsDownInCircle = false;
		CoverMonitor.instance(getContext())
				.dispatchPagerChanged(mIsDownInCircle, mCurrentTag, mCurrentAttrs);
		if (mCicleDownColor != 0) {
			invalidateSelf();
		} else {
			invalidateBattery();
		}
		if (mCoverMediator != null) mCoverMediator.doActionUp();

		if (mCurrentIndex != mActionDownIndex) {
			GA.sendCircleChangedApp(getContext(), mCurrentTag);
		}
		GA.sendCircleHide(getContext(), mCurrentTag);
	}

	void invalidateSelf() {
		// No list or an index past its end does nothing.
		if (mCoverInfos != null && mCoverInfos.size() > mCurrentIndex) {
			invalidateSelf(mCoverInfos.get(mCurrentIndex).colors);
		}
	}

	void invalidateSelf(int index) {
		Log.d(TAG, "invalidateSelf index = " + index + ", mIsDownInCircle = " + mIsDownInCircle);
		// Only a real index change is applied; the repaint is skipped while pressed or disabled,
		// leaving the pressed color in place.
		if (mCoverInfos != null && mCoverInfos.size() > index
				&& mCurrentIndex != index) {
			mCurrentIndex = index;
			if (isUseAppSelfColors()) {
				invalidateSelf();
			}
		}
	}

	void invalidateSelf(int[] colors) {
		Log.d(TAG, "invalidateSelf mCurrentIndex = " + mCurrentIndex + ", mCurrentTag = " + mCurrentTag
				+ ", colors.length = " + (colors == null ? 0 : colors.length + ":" + Integer.toHexString(colors[0])));
		// Fewer than two colors are ignored, since a LinearGradient needs at least two; a recolor
		// also stops the battery fill animation.
		if (colors != null && colors.length > 1) {
			resetBatteryUpdateRunner();
			mCurrentColors = colors;
			mColorShader = new LinearGradient(cx, mRectF.top, cx, mRectF.bottom, colors,
					null, Shader.TileMode.CLAMP);
			postInvalidate();
		}
	}

	boolean isUseAppSelfColors() {
		return isEnabled() && !mIsDownInCircle;
	}

	boolean needInvalidateBattery() {
		return needInvalidateBattery(mCurrentTag, mBatteryStatus);
	}

	boolean needInvalidateBattery(String appTag, BatteryStatus status) {
		return isUseAppSelfColors() && mBatteryCover != null
				&& mBatteryCover.needInvalidate(appTag, status);
	}

	void invalidateBattery() {
		invalidateBattery(mCurrentTag, mBatteryStatus);
	}

	void invalidateBattery(String appTag, BatteryStatus status) {
		if (needInvalidateBattery(appTag, status)) {
			resetBatteryUpdateRunner();
			postInvalidate();
		}
	}

	/**
	 * Starts the fill animation one level up, removing any queued run first so only one chain is
	 * active.
	 */
	void invalidateBatteryLevelPlugin() {
		mBatteryLevelPlugin += 1;
		getHandler().removeCallbacks(mBatteryUpdateRunner);
		getHandler().post(mBatteryUpdateRunner);
	}

	void invalidateBatteryToast() {}

	void showCoverHint(boolean show) {
		// Calls the mediator only when the hint's state actually changes.
		if (mCoverMediator != null && mCoverMediator.isCoverHintShown() != show) {
			mCoverMediator.showCoverHint(show);
		}
	}

	void trackerRecycle() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	static final int xySquares(int x, int y) {
		return x * x + y * y;
	}

	/**
	 * Inclusive on both ends; with the example numbers, 170 px from the center gives 28900, inside
	 * 19600 to 36100.
	 */
	final boolean isInCircle(int squares) {
		return squares >= mInRadiusSquare && squares <= mOutRadiusSquare;
	}

	void sendGAInfomation(String current, String last) {
		GA.sendPagerSelected(getContext());
		GA.sendAppSelected(getContext(), current);

		sendAppTiming(last);
	}

	/**
	 * Passes the stored start time with the tag, then restarts timing at now; the first call only
	 * starts the clock.
	 */
	void sendAppTiming(String tag) {
		if (mAppInTime > 0) {
			GA.sendAppTiming(getContext(), tag, mAppInTime);
		}
		mAppInTime = System.currentTimeMillis();
	}

	void resetBatteryUpdateRunner() {
		mBatteryLevelPlugin = 0;
		// Stop the battery level animation.
		getHandler().removeCallbacks(mBatteryUpdateRunner);
	}

	public interface CircleUpdateCallback {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onEnableChanged(boolean enable);

		void invalidateSelfColor(int[] colors);

		void invalidateSelfColor();
	}

	static final float TWO_PI = (float) Math.PI * 2;

	static final float angle(int x, int y) {
		// atan2 gives (-π, π]; negatives are lifted by one turn, so a point straight below the
		// center, (0, -10), gives 3π/2.
		double a = Math.atan2(y, x);
		if (a < 0) a += TWO_PI;
		return (float) a;
	}

	/**
	 * Clamps to [-1, 1]. The -TWO_PI sentinel always clamps to -1.
	 */
	static final float getOffsetProgress(float delta, float distance) {
		// For example, an offset of 0.3 rad in a π/4 half-sector gives about 0.38.
		return Math.max(Math.min(delta / distance, 1.0f), -1.0f);
	}

	/**
	 * Returns the angle's offset from the middle of the sector (start, end], within (-delta,
	 * delta], or -TWO_PI if it falls outside. It tries the angle as given, then plus one turn,
	 * then minus one turn, so sectors that run below 0 or past 2π still match. For example, with
	 * start 5.9, end 6.9 and angle 0.2, the angle plus 2π is about 6.48, which gives 6.48 - 5.9 -
	 * 0.5 = 0.08.
	 */
	private static final float checkAngle(final float angle, final float start, final float end) {
		final float delta = (end - start) / 2;
		float where = -TWO_PI;

		float a = angle;
		// Try the angle as is
		if (a > start && a <= end) {
			where = a - start - delta;
		} else {
			a = angle + TWO_PI;
		}

		// Then shifted by one full turn forward
		if (Float.compare(where, -TWO_PI) == 0) {
			if (a > start && a <= end) {
				where = a - start - delta;
			} else {
				a = angle - TWO_PI;
			}
		}
		// Then shifted by one full turn backward
		if (Float.compare(where, -TWO_PI) == 0 && a > start && a <= end) {
			where = a - start - delta;
		}
		return where;
	}
}
