/*
 * A ViewPager that shows the clock themes from ClockTheme.THEMES through a CoverAd adapter with a
 * depth effect. On attach it registers a CoverMonitor callback, refills the shared list, and jumps
 * to the page of the saved theme; on detach it unregisters and drops both the adapter and the
 * list. drawChild measures how far each child is from the centered slot and translates it sideways
 * and in depth with a Camera. The callback updates the current markers of existing children when a
 * Clock/ClockClock change arrives.
 */
package com.teltario.flipcover.view.quicksetting;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.InterfaceMediator;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.view.clock.ClockTheme;
import com.teltario.flipcover.view.pager.AppView;
import com.teltario.flipcover.view.pager.CoverAd;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import java.util.ArrayList;
import java.util.List;

public class QuickSClockThemeView extends ViewPager {

  static final String TAG = QuickSClockThemeView.class.getName();

  /**
   * The adapter holds this same list, so clearing and refilling it in place is what the adapter
   * sees after notifyDataSetChanged.
   */
  private List<CoverInfo> apps = new ArrayList<CoverInfo>();

  private ViewPager mViewPager;

  private CoverAd mAdapter;

  /**
   * Both start at -1 meaning not yet computed; they are filled on first use and never reset in
   * this class.
   */
  private int mChildSameOffset = -1;
  private int mChildSameWidth = -1;

  private final Camera mCamera = new Camera();
  private final Matrix mMatrix = new Matrix();
  private int mTransX;
  private int mTransY;
  private int mTransZ;

  public QuickSClockThemeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // mTransX scales the sideways shift and mTransZ the depth shift in getTransformationMatrix.
    mTransX = InterfaceMediator.DeviceProperties.getDeviceDimens(context, 2131165438);
    mTransY = getResources().getDimensionPixelSize(R.dimen.quicksetting_view_iconitem_height);
    mTransZ = InterfaceMediator.DeviceProperties.getDeviceDimens(context, 2131165439);

    mAdapter = new CoverAd(getContext(), apps);
  }

  @Override
  protected void onFinishInflate() {
    mViewPager = findViewById(R.id.viewpager);
    mViewPager.setAdapter(mAdapter);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
    // After a detach both fields are null, so a re-attach rebuilds them before the list is
    // refilled.
    if (apps == null) {
      apps = new ArrayList<CoverInfo>();
      mAdapter = new CoverAd(getContext(), apps);
      mViewPager.setAdapter(mAdapter);
    }

    apps.clear();
    apps.addAll(ClockTheme.THEMES);
    mAdapter.notifyDataSetChanged();

    // An index of -1, when no entry matches the saved theme, leaves the current page unchanged.
    final int index = apps.indexOf(new AppView(String.valueOf(SettingCommonUtil.getInstance(this.getContext()).getClockTheme())));
    if (index >= 0) {
      setCurrentItem(index, false);
    }

  }

  @Override
  protected void onDetachedFromWindow() {
    // The callback is removed before the fields are cleared, so it cannot run against a null list.
    CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
    // Both are null until the next onAttachedToWindow creates them again.
    mAdapter = null;
    apps = null;

    super.onDetachedFromWindow();
  }

  // how far the child is from the centered position, clamped to [-1, 1]
  private float getChildScrollProgress(View child) {
    final int overX = getScrollX();
    final int distance = getChildSameWidth();
    // Delta is zero when the child sits at the centered offset; with width 200 and offset 100, a
    // child at left 200 with scroll 0 gives -100, a progress of -0.5.
    final int delta = overX - child.getLeft() + getChildSameOffset();
    float scrollProgress = (delta / (distance * 1.0f));
    scrollProgress = Math.max(Math.min(scrollProgress, 1), -1);
    return scrollProgress;
  }

  private int getChildSameOffset() {
    if (mChildSameOffset < 0) {
      // Left padding plus half the spare width, so a 400-pixel pager with no padding and 200-pixel
      // children gives 100.
      mChildSameOffset = getPaddingLeft() + ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - getChildSameWidth()) >> 1);
    }
    return mChildSameOffset;
  }

  private int getChildSameWidth() {
    if (mChildSameWidth < 0) {
      // With no children it falls back to the content width, and whatever is computed first stays
      // cached.
      mChildSameWidth = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }
    return mChildSameWidth;
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    // mMatrix is shared by all children, so it is rebuilt for each child right before being
    // applied.
    final float offset = getChildScrollProgress(child);
    getTransformationMatrix(child, offset);

    // Saving and restoring confines this child's matrix to its own drawing.
    final int saveCount = canvas.save();
    canvas.concat(mMatrix);
    boolean ret = super.drawChild(canvas, child, drawingTime);
    canvas.restoreToCount(saveCount);

    return ret;
  }

  void getTransformationMatrix(View child, float offset) {
    final int centerX = child.getLeft() + (child.getWidth() >> 1);
    final int centerY = child.getHeight() >> 1;

    // Squaring while keeping the sign eases the sideways shift, so 0.5 gives 0.25 and -0.5 gives
    // -0.25, while depth uses the plain magnitude.
    float progress = offset >= 0 ? offset * offset : -(offset * offset);
    mCamera.save();
    mCamera.translate(mTransX * progress, 0, mTransZ * Math.abs(offset));
    mCamera.getMatrix(mMatrix);
    mCamera.restore();
    // Translating by the child's center before and after makes the camera transform act around
    // that center.
    mMatrix.preTranslate(-centerX, -centerY);
    mMatrix.postTranslate(centerX, centerY);
  }

  private final MonitorCallback mMonitorCallback = new MonitorCallback() {

    @Override
    public void onAppDataChanged(String tag, String childTag, Bundle data) {
      // This is the same tag pair ClockThemeInfo sends when a theme is tapped.
      if ("Clock".equals(tag) &&
        "ClockClock".equals(childTag)) {
        if (data != null) {
          // A missing key reads as 0 under Bundle's default.
          final int theme = data.getInt("KEY_VALUE_INT");

          ClockThemeInfo info;
          // Only children that already exist are updated; new items set their marker from the
          // saved setting when instantiated.
          final int count = getChildCount();
          View child;
          for (int i = 0; i < count; i++) {
            child = getChildAt(i);

            info = (ClockThemeInfo) child.getTag(R.id.tag_obj);

            if (info != null) {
              child.findViewById(R.id.current).setVisibility(theme == info.value ? View.VISIBLE : View.GONE);
            }
          }

        }
      }
    }

  };
}
