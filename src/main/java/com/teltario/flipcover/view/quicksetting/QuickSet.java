/*
 * An abstract base for quick-setting tiles, a vertical layout holding an image and a text view.
 * Subclasses supply mModes, the current mode id, an optional broadcast filter and how to apply a
 * chosen mode. updateCurrentMode maps the current id to a SetMode, shows its image and text, and
 * stores it on the image; a click reads that stored mode, picks the next one in the list
 * cyclically, passes it to setNextMode, and refreshes. The receiver is registered on attach and
 * unregistered on detach when getFilter returns a filter, and each broadcast refreshes through
 * onDoReceive by default.
 */
package com.teltario.flipcover.view.quicksetting;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.FontTextView;

import java.util.List;

public abstract class QuickSet extends LinearLayout implements View.OnClickListener{
  static final String TAG = QuickSet.class.getName();
  
  
  protected ImageView mImage ;
  protected TextView mText ;
  
  
  protected ObjectAnimator mAnimator ;
  
  
  protected List<SetMode> mModes ;
  
  private boolean mUseAnimator = true;
  
  public QuickSet(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setOrientation(LinearLayout.VERTICAL) ;
    setGravity(Gravity.CENTER_HORIZONTAL) ;
    
    // Both children are built with the same attributes and style as this layout.
    mImage = new ImageView(context, attrs, defStyle) ;
    mText = new FontTextView(context, attrs, defStyle) ;
    
    
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
    
    addView(mImage, params) ;
    addView(mText, params) ;
  }
  
  public QuickSet(Context context, AttributeSet attrs) {
    this(context, attrs, 0) ;
  }
  
  public QuickSet(Context context) {
    this(context, null, 0) ;
  }  
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow(); 
    
    // Detach calls getFilter again, so a subclass must answer non-null both times for registration
    // and unregistration to pair up.
    IntentFilter filter = getFilter() ;
    if (filter != null) {
      // Passing the view's handler makes broadcasts arrive on that handler's thread.
      getContext().registerReceiver(mReceiver, filter, null, getHandler()) ;
    }
    
    // Only the image listens for clicks, so onClick receives the image and reads the mode stored
    // on it.
    mImage.setOnClickListener(this) ;
    
    updateCurrentMode() ;
  }
  
  @Override
  protected void onDetachedFromWindow() {
    IntentFilter filter = getFilter() ;
    if (filter != null) {
      getContext().unregisterReceiver(mReceiver) ;
    }
    
    super.onDetachedFromWindow(); 
  }
  
  @Override
  public void onClick(View v) {
    if (isEnabled()) {
      CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
      if(mc != null) {
        mc.setOnClickTouchHandledTime();
      }
      
      // This is the key under which updateCurrentMode stores the shown mode on mImage.
      SetMode mode = (SetMode) v.getTag(2131558403) ;
      if (mode != null) {
        // Any exception from the animation, setNextMode or the refresh is logged and the click
        // ends there.
        try {
          if(mUseAnimator)
            startAnimation() ;
          
          // cycle to the next mode in the list
          final int index = mModes.indexOf(mode) ;
          // With two modes and index 1 this gives (1 + 1) % 2 = 0, and a mode missing from the
          // list gives index -1 and so the first mode.
          final SetMode nextMode = mModes.get((index + 1) % mModes.size()) ;
  
          setNextMode(nextMode) ;
          
          updateCurrentMode() ;
  
        } catch (Exception e) {
          Log.e(TAG, e) ;
        }
      }
    }
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    // Visibility is recomputed because getCurrentModeVisible may depend on the enabled state.
    super.setEnabled(enabled);
    
    updateCurrentMode() ;
  }
  
  void startAnimation() {
    // Built once on first use; later calls cancel any running scale and restart it from 0 over 200
    // ms.
    if (mAnimator == null) {
      mAnimator = ObjectAnimator.ofFloat(this, View.SCALE_X, 0f, 1f) ;
      mAnimator.setInterpolator(new AccelerateDecelerateInterpolator()) ;
      mAnimator.setDuration(200) ;
    } else {
      mAnimator.cancel() ;
    }
    mAnimator.start() ;
  }
  
  private SetMode getCurrentSetMode(int modeId) {
    SetMode mode = null ;
    if (mModes != null && mModes.size() > 0) {
      // Lookup uses SetMode.equals, so only the id matters, and an unknown id falls back to the
      // first mode; a null or empty list yields null.
      int index = mModes.indexOf(new SetMode(modeId)) ;
      if (index < 0) {
        index = 0;
      }
      mode = mModes.get(index) ;
    }
    return mode ;
  }
  
  public void setModes(List<SetMode> modes) {
    mModes = modes ;
    updateCurrentMode() ;
  }
  
  public void updateCurrentMode() {
    final SetMode mode = getCurrentSetMode(getCurrentSetModeId()) ;
    updateCurrentMode(mode) ;
  }
  
  public void updateCurrentMode(SetMode mode) {
    // A null mode, from an empty or unset list, leaves the tile unchanged.
    if (mode != null) {
      mImage.setTag(2131558403, mode) ;
      
      // Resource ids of zero or less hide the matching child.
      if (mode.imageId > 0) {
        mImage.setImageResource(mode.imageId) ;
        mImage.setVisibility(View.VISIBLE) ;
      } else {
        mImage.setVisibility(View.GONE) ;
      }
      
      if (mode.textId > 0) {
        mText.setText(mode.textId);
        mText.setVisibility(View.VISIBLE) ;
      } else {
        mText.setVisibility(View.GONE) ;
      }
      
      setVisibility(getCurrentModeVisible(mode)) ;
    }
  }
  
  protected int getCurrentModeVisible(SetMode mode) {
    return View.VISIBLE;
  }
  
  /**
   * The returned id is looked up in mModes, and ids not in the list show the first mode.
   */
  abstract protected int getCurrentSetModeId() ;
  
  /**
   * Returning null means no receiver is registered.
   */
  abstract protected IntentFilter getFilter() ;
  protected void onDoReceive(Intent intent) {
    updateCurrentMode() ;
  }
  
  /**
   * The refresh that follows reads getCurrentSetModeId, so the new mode shows only if this call
   * changes what that method returns.
   */
  abstract protected void setNextMode(SetMode mode) ;
  
  /**
   * 
   * 表示模式
   *
   */
  public static class SetMode {
    public int imageId ;
    public int textId ;
    public int mode ;
    
    // the value for sub mode, such as the rotation mode : vertical, horizontal etc.
    public int value ;
    
    public SetMode(int modeId) {
      this(modeId, 0, 0);
    }
    
    public SetMode(int modeId, int imageResId, int textResId) {
      super() ;
      
      mode = modeId ;
      imageId = imageResId ;
      textId = textResId ;
      
      initValue() ;
    }
    
    
    /**
     * Ids not listed keep the default value 0; for example 17 gives 1 and 18 gives 2.
     */
    void initValue() {
      switch(mode) {
      case 0:
      case 3:
      case 4:
      case 16:
      case 32:
        value = 0 ;
        break;
      case 1:
      case 17:
      case 34:
        value = 1 ;
        break;
      case 18:
      case 33:
        value = 2 ;
        break;
      default:
        break ; 
      }
    }

    /**
     * Equality compares only mode, so new SetMode(1) matches any mode-1 entry whatever its image
     * or text.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      SetMode other = (SetMode) obj;
      
      if (mode != other.mode)
        return false;
      
      return true;
    }
    
    @Override
    public String toString() {
      return "SetMode [imageId=" + imageId + ", textId=" + textId + ", mode=" + mode + ", value=" + value + "]";
    }
  }
  
  /**
   * Every received intent is logged and then handed to onDoReceive.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.e(TAG, "intent = " + intent) ;
      onDoReceive(intent) ;
    }
    
  } ;
}
