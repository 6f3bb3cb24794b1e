/*
 * A pager entry for one clock theme that builds its item view and applies the theme when tapped.
 * instantiate inflates the item, stores this object on the view under tag_obj, shows the current
 * marker when its value equals the saved clock theme, and attaches the click listener. A tap saves
 * the theme, logs a GA event, notifies CoverMonitor under the Clock/ClockClock pair with the value
 * as KEY_VALUE_INT, and moves the pager to position 1.
 */
package com.teltario.flipcover.view.quicksetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

public class ClockThemeInfo extends CoverInfo {
  
  public int layout ;
  
  public int themeBackResId = -1;
  
  public int mImgResource ;
  
  public int value ;
  
  public ClockThemeInfo(int imgResource, int themeValue) {
    // The theme value as a string, such as 3 becoming "3", is the same text QuickSClockThemeView
    // builds from the saved theme when searching for the current item.
    super(String.valueOf(themeValue));
    
    mImgResource = imgResource ;
    value = themeValue ;
  }
  
  @SuppressLint("InflateParams")
  @Override
  public View instantiate(Context context) {
    View v = LayoutInflater.from(context).inflate(R.layout.quick_set_clock_item, null);
    v.setTag(tag) ;
    
    // Storing the info on the view lets the click listener and QuickSClockThemeView's callback
    // recover it from any item.
    v.setTag(R.id.tag_obj, this);
    v.setOnClickListener(mOnClickListener);
    
    ImageView img = v.findViewById(R.id.img);
    img.setImageResource(mImgResource) ;
    
    final int current = SettingCommonUtil.getInstance(context).getClockTheme();
    
    // The marker is only set here at creation; later theme changes reach existing items through
    // QuickSClockThemeView's callback.
    v.findViewById(R.id.current).setVisibility(value == current ? View.VISIBLE : View.GONE);
    
    return v ;
  }
  
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      final Context context = v.getContext() ;
      
      CoverMediator.MediatorCallBack mc = CoverMonitor.instance(context).getMediatorCallBack();
      if (mc != null) {
        mc.setOnClickTouchHandledTime();
      }
      
      // The listener reads the info from the tapped view, not from the enclosing object.
      ClockThemeInfo info = (ClockThemeInfo) v.getTag(R.id.tag_obj);
     
        if (info != null) {
          // The setting is saved before the notification, so listeners that reread it see the new
          // theme.
          SettingCommonUtil.getInstance(context).setClockTheme(info.value);
          GA.sendEvents(context, "AppAction", "Clock", String.valueOf(info.value) , null);
          Bundle data = new Bundle() ;
          data.putInt("KEY_VALUE_INT", info.value);
          CoverMonitor.instance(context).notifyAppDataChanged("Clock", "ClockClock", data);
          CoverMonitor.instance(context).setPagerCurrentPosition(1, "Clock", "ClockClock");
        }
      
    }
  };
}
