/*
 * Hosts the slide handle with ID slide_img and connects it to an outside listener. When the handle
 * is pressed, this view's x in the window becomes the static left bound the handle reads while
 * dragging, and a completed slide is forwarded to onUserMoveListener.
 */
package com.teltario.flipcover.view.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltario.flipcover.R;

public class PhoneHandUpView extends LinearLayout {

	public static final String TAG = PhoneHandUpView.class.getName();
	
	private ImageMoveButton mImgB;
	/**
	 * Static, so all instances share one bound; the most recent press sets it.
	 */
	public static int mleft;
	
	ImageMoveButton.onUserUpDownListener userUp = new ImageMoveButton.onUserUpDownListener() {
		
		@Override
		public void onUserUp(boolean bUp) {
			if(bUp && (mOnUserMoveListener != null))
				mOnUserMoveListener.onUserMove();
		}
		
		@Override
		public void onUserDown() {
			int location[] = {0,0};
			PhoneHandUpView.this.getLocationInWindow(location);
			mleft = location[0];
		}
	};
	
	public PhoneHandUpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PhoneHandUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PhoneHandUpView(Context context) {
		super(context);
	}
	
	public onUserMoveListener mOnUserMoveListener;
	public void setOnUserMoveListener(onUserMoveListener l){
		mOnUserMoveListener = l;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only once inflation finishes, so the handle is looked up and given its
		// listener here, before any press can reach it.
		mImgB = findViewById(R.id.slide_img);
		if(userUp != null)
			mImgB.setUpDownListener(userUp);
	}	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
    
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public interface onUserMoveListener{
		public void onUserMove();
	}
}
