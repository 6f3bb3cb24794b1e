/*
 * Turns an image button into a handle that the user drags leftward along a track and that springs
 * back when let go. A press stores the starting margins and asks the listener to record the
 * track's left edge in PhoneHandUpView.mleft. Each move shifts the margins left, but never right
 * of the start or left of that edge. A release near that edge reports a completed slide, and both
 * release and cancel restore the stored margins, so a press must come first.
 */
package com.teltario.flipcover.view.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ImageMoveButton extends ImageButton{

	public static final String TAG = ImageMoveButton.class.getName();
	
	private LinearLayout.LayoutParams mParams;
	private boolean mbStart = false;
	/**
	 * Static, so every instance shares the last finger x; it is set on press and on each move that
	 * passes the bounds check.
	 */
	private static int mLastRawX = 0;
	/**
	 * Starting margins captured on press; they cap rightward movement and are what setRestore puts
	 * back.
	 */
	private int mOldLeft = 0;
	private int mOldRight = 0;
	
	public ImageMoveButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ImageMoveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ImageMoveButton(Context context) {
		super(context);
	}
	
	public onUserUpDownListener mUserUpDownListener;
	public void setUpDownListener(onUserUpDownListener userUpDownListener){
		this.mUserUpDownListener = userUpDownListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
			int curX = (int) event.getRawX();
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mParams = (LinearLayout.LayoutParams)getLayoutParams();
					mOldLeft = mParams.leftMargin;
					mOldRight = mParams.rightMargin;
	            	mLastRawX = curX;
	            	if(mUserUpDownListener != null)
	            		mUserUpDownListener.onUserDown();
					break;
				case MotionEvent.ACTION_MOVE:
					int location[] = {0,0};
					int buttonLeft;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
					ImageMoveButton.this.getLocationInWindow(location);
					buttonLeft = location[0];
					
					// Moves are ignored while the button sits left of the track edge, and
					// mLastRawX is not updated then, so the next accepted move's delta spans all
					// the ignored motion.
					if(buttonLeft >= PhoneHandUpView.mleft){
			        	int move = mLastRawX - curX;
			        	
			        	// Clamps leftward movement so the button stops exactly at the track's left
			        	// edge. For example, buttonLeft=120, mleft=100 and move=30 becomes move=20.
			        	if(buttonLeft - move < PhoneHandUpView.mleft)
			        		move = buttonLeft - PhoneHandUpView.mleft;
			        	
			        	// A positive move is a leftward finger motion. A margin at or right of the
			        	// start snaps back to the start; e.g. with mOldLeft=200 and
			        	// leftMargin=200, move=-10 gives 210 and resets, while move=15 gives 185
			        	// and the right margin grows by 15, keeping the width.
			        	int tmp = params.leftMargin - move;
			        	if(tmp >= mOldLeft){
			        		params.setMargins(mOldLeft, mParams.topMargin, mOldRight, mParams.bottomMargin);
			        	}
			        	else{
			        		params.setMargins(params.leftMargin - move, params.topMargin,
			        				params.rightMargin + move, params.bottomMargin);
			        	}
			        	
			    		setLayoutParams(params);
			    		mLastRawX = curX;
			        }
					break;
				case MotionEvent.ACTION_UP:
				{
					int location2[] = {0,0};
					ImageMoveButton.this.getLocationInWindow(location2);
					int releasedLeft = location2[0];
					
					// Released within 50px of the track's left edge counts as a completed slide
					if(releasedLeft < PhoneHandUpView.mleft + 50){
						if(releasedLeft >= PhoneHandUpView.mleft){								
							if(mUserUpDownListener != null){
								mUserUpDownListener.onUserUp(true);
							}
						}
					}
					setRestore();
				}
				break;
				case MotionEvent.ACTION_CANCEL:
					setRestore();
					break;
				default:
					
					break;
			}
		// The superclass still gets every event after the drag logic, so the button's pressed
		// state and clicks keep working.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	private void setRestore(){
		mParams.setMargins(mOldLeft, mParams.topMargin,mOldRight, mParams.bottomMargin);
		this.setLayoutParams(mParams);
	}
	
	public interface onUserUpDownListener{
		public void onUserUp(boolean bUp);
		public void onUserDown();
	}
}
