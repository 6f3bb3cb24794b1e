/*
 * A quick-setting tile that shows and toggles airplane mode through the global AIRPLANE_MODE_ON
 * setting. It reads the setting for the current mode and registers for the system airplane-mode
 * broadcast so the tile refreshes when the state changes. Choosing the next mode writes its value
 * to the setting and sends a change broadcast, and if that send throws it sends the class's own
 * action with the same state extra instead. While disabled the tile hides itself unless airplane
 * mode is on.
 */
package com.teltario.flipcover.view.quicksetting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.util.Log;

import java.util.ArrayList;

/**
 * Mode ids match the AIRPLANE_MODE_ON value, 0 for off and 1 for on.
 */
public class QuickSetAirMode extends QuickSet {
  static final String TAG = QuickSetAirMode.class.getName();
  
  /**
   * The fallback action is simply the class name.
   */
  public static final String ACTION_AIRMODE = QuickSetAirMode.TAG ;
    
  
  public QuickSetAirMode(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    mModes = new ArrayList<SetMode>() ;
    // SetMode.initValue gives mode 0 a value of 0 and mode 1 a value of 1, so the value written
    // later equals the mode id.
    SetMode sm = new SetMode(0, 2130837646, R.string.shortcut_airplane_mode_off);
    mModes.add(sm) ;
    
    sm = new SetMode(1, 2130837647, R.string.shortcut_airplane_mode_on);
    mModes.add(sm) ;
  }
  
  public QuickSetAirMode(Context context, AttributeSet attrs) {
    this(context, attrs, 0) ;
  }
  
  public QuickSetAirMode(Context context) {
    this(context, null, 0) ;
  }  
  
  @Override
  protected int getCurrentModeVisible(SetMode mode) {
    // Enabled tiles are always visible; disabled ones show only while airplane mode is on.
    return isEnabled() ? super.getCurrentModeVisible(mode) : (mode.mode == 1 ? View.VISIBLE : View.GONE) ;
  }
  
  @Override
  protected int getCurrentSetModeId() {
    final ContentResolver cr = getContext().getContentResolver() ;
    // A missing setting reads as 0 and so maps to the off mode.
    return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) ;
  }

  @Override
  protected IntentFilter getFilter() {
    return new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED) ;
  }
  
  @Override
  protected void setNextMode(SetMode mode) {
    Log.e(TAG, "setNextMode next = " + mode) ;
    
    GA.sendEvents(this.getContext(), "AppAction", "QuickSetting", "AirMode", (long) mode.value);
    
    // An exception here is outside the try below and reaches the catch in QuickSet.onClick, so no
    // broadcast is sent.
    Settings.Global.putInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, mode.value);
    
    try {
      Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      // The state extra is true only for a new value of 1.
      intent.putExtra("state", mode.value == 1) ;
      getContext().sendBroadcast(intent);
    } catch(Exception e) {
      // fall back to the app's own action when the system broadcast is refused
      Intent intent = new Intent(ACTION_AIRMODE);
      intent.putExtra("state", mode.value == 1) ;
      getContext().sendBroadcast(intent);
    }catch(Error e) {
      // Errors take the same fallback path as exceptions.
      Intent intent = new Intent(ACTION_AIRMODE) ;
      intent.putExtra("state", mode.value == 1) ;
      getContext().sendBroadcast(intent);
    }
  }
  
  @Override
  public void onClick(View v) {
    // All click handling, including the enabled check and the mode cycle, is left to QuickSet.
    super.onClick(v);
  }
}
