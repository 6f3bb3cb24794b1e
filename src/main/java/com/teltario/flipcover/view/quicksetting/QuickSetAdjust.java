/*
 * A quick-setting tile with one fixed mode that opens the adjust panel instead of cycling modes.
 * The constructor installs a single mode with id 1, getCurrentSetModeId always returns 1, and
 * setNextMode does nothing, so the shown image and text never change. A click records the handled
 * time, logs a GA event, inflates the quick_set_adjust layout, tags it, and hands it to
 * CoverMonitor to place in front.
 */
package com.teltario.flipcover.view.quicksetting;

import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;

import java.util.ArrayList;

public class QuickSetAdjust extends QuickSet {
  
  public QuickSetAdjust(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    mModes = new ArrayList<SetMode>();
    SetMode sm = new SetMode(1, R.drawable.settings_transform_check_button_selector, R.string.quick_adjust);
    mModes.add(sm);
  }
  
  public QuickSetAdjust(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public QuickSetAdjust(Context context) {
    this(context, null, 0);
  }  
  
  @Override
  protected int getCurrentSetModeId() {    
    // Matches the single mode's id, so the tile always shows that mode.
    return 1;
  }

  @Override
  protected IntentFilter getFilter() {
    return null;
  }
  
  @Override
  protected void setNextMode(SetMode mode) {}
  
  @Override
  public void onClick(View v) {    
    CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
    if(mc != null) {
      mc.setOnClickTouchHandledTime();
    }

    GA.sendEvents(getContext(), "AppAction", "QuickSetting", "Adjust", null);
    
    View view = LayoutInflater.from(this.getContext()).inflate(R.layout.quick_set_adjust, null);
    // A string tag is set on the inflated panel before it is handed to CoverMonitor.
    view.setTag("TAG:R.layout.quick_set_adjust");
    
    CoverMonitor.instance(this.getContext()).addViewToFront(view);
  }
}
