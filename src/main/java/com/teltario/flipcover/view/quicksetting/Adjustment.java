/*
 * A RelativeLayout panel with four direction buttons and a back button that nudges the cover
 * position one step at a time. Each direction click reads the current top, left and right from
 * ViewUtil, shifts them by mAdjustPace, and only if the checked value stays at zero or above it
 * sends them to CoverMonitor under the QuickSetting/QuicksetAdjust pair. The back button instead
 * asks CoverMonitor to remove this panel from the front. Children are bound in onFinishInflate, so
 * clicks only work after inflation has run.
 */
package com.teltario.flipcover.view.quicksetting;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.ViewUtil;

public class Adjustment extends RelativeLayout implements View.OnClickListener {

  private final int DEF_ADJUST_PACE = 1;
  private View mAdjustTop;
  private View mAdjustLeft;
  private View mAdjustRight;
  private View mAdjustBottom;
  private View mBack;

  /**
   * Step size in pixels, for example density 2.75 gives (int)(2.75 + 0.5) = 3.
   */
  private int mAdjustPace;

  public Adjustment(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // one density-independent pixel per step, rounded to whole pixels
    mAdjustPace = (int) ((DEF_ADJUST_PACE) * (context.getResources().getDisplayMetrics().density) + 0.5f);

  }

  public Adjustment(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Adjustment(Context context) {
    this(context, null, 0);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // These ids must exist in the inflated layout, since the listener calls below dereference each
    // result.
    mAdjustTop = findViewById(R.id.adjust_top);
    mAdjustLeft = findViewById(R.id.adjust_left);
    mAdjustRight = findViewById(R.id.adjust_right);
    mAdjustBottom = findViewById(R.id.adjust_bottom);

    mBack = findViewById(R.id.adjust_back);

    mAdjustTop.setOnClickListener(this);
    mAdjustLeft.setOnClickListener(this);
    mAdjustRight.setOnClickListener(this);
    mAdjustBottom.setOnClickListener(this);

    mBack.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The handled-touch time is recorded for every button, including back, before the switch runs.
    CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
    if (mc != null) {
      mc.setOnClickTouchHandledTime();
    }
    
    final Context context = getContext();
    final int id = v.getId();
    // Stays null for back and for any move that fails its bound check, so nothing is sent in those
    // cases.
    int[] datas = null;
    switch (id) {
    case R.id.adjust_back:
      CoverMonitor.instance(context).removeViewToFront(this);
      break;
    case R.id.adjust_top: {
      int top = ViewUtil.coverTop(context);
      final int left = ViewUtil.coverLeft(context);
      final int right = ViewUtil.coverRight(context);
      // Moving up lowers top; with top 2 and pace 3 the result is -1 and no update is sent.
      top -= mAdjustPace;
      if (top >= 0) {
        datas = new int[] { left, top, right };
      }
      break;
    }
    case R.id.adjust_left: {
      int top = ViewUtil.coverTop(context);
      int left = ViewUtil.coverLeft(context);
      int right = ViewUtil.coverRight(context);

      // Left shrinks and right grows by the same pace, and only left is checked, so left 5, right
      // 10, pace 3 sends 2 and 13.
      left -= mAdjustPace;
      right += mAdjustPace;

      if (left >= 0) {
        datas = new int[] { left, top, right };
      }
      break;
    }
    case R.id.adjust_right: {
      int top = ViewUtil.coverTop(context);
      int left = ViewUtil.coverLeft(context);
      int right = ViewUtil.coverRight(context);

      left += mAdjustPace;
      // Mirror of the left case; here only right is checked against zero.
      right -= mAdjustPace;

      if (right >= 0) {
        datas = new int[] { left, top, right };
      }
      break;
    }
    case R.id.adjust_bottom: {
      final int top = ViewUtil.coverTop(context);
      final int left = ViewUtil.coverLeft(context);
      final int right = ViewUtil.coverRight(context);

      // Moving down has no bound check, so top can grow without limit.
      datas = new int[] { left, top + mAdjustPace, right };
      break;
    }
    }
    if (datas != null) {
      Bundle data = new Bundle();
      // The array order is always left, top, right.
      data.putIntArray("KEY_VALUE_OBJ", datas);
      CoverMonitor.instance(context).notifyAppDataChanged("QuickSetting", "QuicksetAdjust", data);
    }
  }

}
