package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.view.quicksetting.ClockThemeInfo;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Base of the clock faces: the centre, radius and time fields that the subclasses draw from, ticking
 * each second (each minute without seconds) while attached. A face whose tag names a theme value is
 * shown only while that theme is the stored one, and follows the theme the picker publishes.
 */
public class ClockTheme extends View {

	/** The themes of the picker, one per value the clock theme setting can hold (0 is the default). */
	public static final List<ClockThemeInfo> THEMES = Arrays.asList(
			new ClockThemeInfo(R.drawable.clock_theme_0, 0),
			new ClockThemeInfo(R.drawable.clock_theme_1, 1),
			new ClockThemeInfo(R.drawable.clock_theme_2, 2),
			new ClockThemeInfo(R.drawable.clock_theme_3, 3),
			new ClockThemeInfo(R.drawable.clock_theme_4, 4),
			new ClockThemeInfo(R.drawable.clock_theme_5, 5));

	protected int cx;
	protected int cy;
	protected int mRadius;
	protected int mWidth;

	// Negative until the first tick; the hour and minute carry their fractions so the hands move
	// smoothly.
	protected float mHour = -1;
	protected float mMinutes = -1;
	protected float mSeconds = -1;

	protected boolean mUseSeconds;
	protected final Paint mPaint = new Paint();
	protected final RectF mRect = new RectF();

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			onTimeChanged();
			final long step = mUseSeconds ? 1000 : 60000;
			postDelayed(this, step - System.currentTimeMillis() % step);
		}
	};

	private final MonitorCallback mMonitorCallback = new MonitorCallback() {
		@Override
		public void onAppDataChanged(String tag, String childTag, Bundle data) {
			if ("Clock".equals(tag) && "ClockClock".equals(childTag)) {
				showTheme(data.getInt("KEY_VALUE_INT"));
			}
		}
	};

	public ClockTheme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalogClock, defStyle, 0);
		mUseSeconds = a.getBoolean(0, true);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
		showTheme(SettingCommonUtil.getInstance(getContext()).getClockTheme());
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTicker);
		CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		final int cw = w - getPaddingLeft() - getPaddingRight();
		final int ch = h - getPaddingTop() - getPaddingBottom();
		cx = getPaddingLeft() + (cw >> 1);
		cy = getPaddingTop() + (ch >> 1);
		mRadius = Math.min(cw, ch) >> 1;
	}

	protected void onTimeChanged() {
		final Calendar c = Calendar.getInstance();
		mSeconds = c.get(Calendar.SECOND);
		mMinutes = c.get(Calendar.MINUTE) + mSeconds / 60f;
		mHour = c.get(Calendar.HOUR) + mMinutes / 60f;
		invalidate();
	}

	void showTheme(int theme) {
		final Object tag = getTag();
		if (tag != null) {
			setVisibility(String.valueOf(theme).equals(tag) ? View.VISIBLE : View.GONE);
		}
	}
}
