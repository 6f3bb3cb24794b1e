/*
 * Briefly swaps the date views for a battery readout when the charger is newly connected. While
 * attached, it listens to CoverMonitor, and each battery refresh compares the new status with the
 * previous one. On a plug-in transition it shows the battery views and posts a runnable that
 * restores the date after 2000 ms. Any other refresh cancels that runnable and restores the date
 * at once.
 */
package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.flipcover.mediator.BatteryStatus;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.R;

public class ClockBatteryWapper extends RelativeLayout {

	private TextView mBatteryText;
	private View mBatteryImg;
	private View mClockMonth;
	private View mClockDay;
	private View mClockWeek;

	/**
	 * Previous status, which each refresh compares against before replacing it; null until the
	 * first refresh.
	 */
	private BatteryStatus mBatteryStatus;

	private MonitorCallback mMonitorCallback = new MonitorCallback() {
		@Override
		public void onRefreshBatteryInfo(BatteryStatus status) {
			// Only a change from unplugged, or from no earlier status, to plugged shows the
			// battery; a later refresh while still plugged in falls into the else branch and hides
			// it again.
			if (status.isPluggedIn() &&
					(mBatteryStatus == null || !mBatteryStatus.isPluggedIn())) {
				swapperBattery(true);
				getHandler().removeCallbacks(mRunnable);
				getHandler().postDelayed(mRunnable, 2000);
			} else {
				getHandler().removeCallbacks(mRunnable);
				swapperBattery(false);
			}

			mBatteryStatus = status;
			// The text is updated only while it is visible, which means only on a plug-in refresh:
			// level 80 shows "80%" for every theme except 5, which shows "80".
			if (mBatteryText != null && mBatteryText.getVisibility() == View.VISIBLE) {
				String batteryText = String.valueOf(status.level);
				int clockTheme = SettingCommonUtil.getInstance(getContext()).getClockTheme();
				switch (clockTheme) {
				case 1:
					batteryText += "%";
					break;
				case 5:
					break;
				default:
					batteryText += "%";
					break;
				}
				mBatteryText.setText(batteryText);
			}
		}
	};

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			swapperBattery(false);
		}
	};

	public ClockBatteryWapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClockBatteryWapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClockBatteryWapper(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling the pending restore before unregistering keeps the delayed swap from running
		// after detach.
		getHandler().removeCallbacks(mRunnable);
		CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mBatteryText = findViewById(R.id.batteryText);
		mBatteryImg = findViewById(R.id.batteryImg);
		mClockMonth = findViewById(R.id.clock_month);
		mClockDay = findViewById(R.id.clock_day);
		mClockWeek = findViewById(R.id.clock_week);
	}

	/**
	 * True shows the battery image and text and sets the date views to INVISIBLE, which keeps
	 * their space; false removes the battery views with GONE and shows the date views. Any of
	 * these views may be null if the layout lacks it.
	 */
	private void swapperBattery(boolean battery) {
		if (battery) {
			if (mBatteryImg != null) {
				mBatteryImg.setVisibility(View.VISIBLE);
			}
			if (mBatteryText != null) {
				mBatteryText.setVisibility(View.VISIBLE);
			}
			if (mClockMonth != null) {
				mClockMonth.setVisibility(View.INVISIBLE);
			}
			if (mClockDay != null) {
				mClockDay.setVisibility(View.INVISIBLE);
			}
			if (mClockWeek != null) {
				mClockWeek.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mBatteryImg != null) {
				mBatteryImg.setVisibility(View.GONE);
			}
			if (mBatteryText != null) {
				mBatteryText.setVisibility(View.GONE);
			}
			if (mClockMonth != null) {
				mClockMonth.setVisibility(View.VISIBLE);
			}
			if (mClockDay != null) {
				mClockDay.setVisibility(View.VISIBLE);
			}
			if (mClockWeek != null) {
				mClockWeek.setVisibility(View.VISIBLE);
			}
		}
	}
}
