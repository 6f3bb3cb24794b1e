/*
 * Runs a camera page inside a paged cover screen. It opens a round camera preview on demand, takes
 * pictures from the shutter button or the volume keys, and releases the camera when the page moves
 * away or the screen turns off. Pager and screen events arrive through a monitor callback, which
 * records the last position in a Bundle kept as a view tag. Open, release, refocus and
 * shutter-unlock steps are queued on one Handler, so a later event can cancel a step still
 * pending. Picture data goes to an ImageSaver that is given the same Handler, and that Handler
 * handles the package-visible MSG_CIRCLE_BMP and MSG_PICTURE_SAVED codes.
 */
package com.teltario.flipcover.view.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.InterfaceMediator;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.SwitchView;
import com.teltario.flipcover.view.pager.PagerVertical;

@SuppressLint("NewApi")
public class CameraView extends RelativeLayout implements View.OnClickListener{
	
	static final String TAG = CameraView.class.getName();
	private SwitchView mSwitchView;
	private ImageView mSwitchCamera;
	private ImageView mTakeCamera;
	private CirclePreview mCameraPreview;
	private ImageView mAnimationView;
	private View mCameraActionPt;
	private Animation mAnimation;
	private View mSwitchParent;
	private boolean mIsCameraOpen;
	private View mErrorV;
	private long mCurrentTime;
	
	
	/**
	 * Last pager position: direction, pager index, key and child key. It is stored as the
	 * R.id.self_key tag so it survives a detach and reattach, and it is read by
	 * showCameraPreview(). It is created in onAttachedToWindow, so the callbacks that use it
	 * depend on the view being attached first.
	 */
	private Bundle mSavedata;
	


	/**
	 * Only tested for being non-positive in handleTakePicture; at 1200 the shutter is gated by
	 * mOnDelaying.
	 */
	private int mDelayTime = 1200;
	/**
	 * Set by checkDelay on the first shutter press and cleared only by MSG_DEALY_TAKEN, so presses
	 * in between are ignored.
	 */
	private boolean mOnDelaying = false;
	@SuppressLint("HandlerLeak")
	private final Handler mHandler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CIRCLE_BMP:
			{
				Log.e(TAG, "handleMessage MSG_CIRCLE_BMP msg.arg1 = "+msg.arg1);
				Bitmap bmp = (Bitmap) msg.obj;
				if(bmp != null){
					// Rotation is applied only when arg1 is positive, so an arg1 of 0 leaves the
					// view's earlier rotation in place.
					if(msg.arg1 > 0)
						mAnimationView.setRotation(msg.arg1);
					Log.e(TAG, "handleMessage MSG_CIRCLE_BMP bmp = "+bmp.getWidth()+","+bmp.getHeight());
					mAnimationView.setImageBitmap(bmp);
					mAnimationView.setVisibility(View.VISIBLE);
					// Clearing first makes the circle animation restart from its beginning even if
					// one is still running; its end listener recycles this bitmap.
					mAnimationView.clearAnimation();
					mAnimationView.startAnimation(mAnimation);
				}
			}
				break;
			case MSG_DEALY_TAKEN:
			{
				Log.e(TAG, "handleMessage MSG_DEALY_TAKEN");
				if(mTakeCamera != null){
					// Unlocks the shutter TAKE_PIC_TIME after it was locked, restoring the normal
					// button image.
					mTakeCamera.setImageResource(R.drawable.btn_camera_main);
					mTakeCamera.setEnabled(true);
				}
				mOnDelaying = false;
			}
				break;
			case MSG_PICTURE_SAVED:
			{
				Log.e(TAG, "handleMessage MSG_PICTURE_SAVED");
				Uri uri = (Uri) msg.obj;
				Log.e(TAG, "uri = "+uri);
				
			}
				break;
			case MSG_AUTO_FOCUS:
				Log.e(TAG, "handleMessage MSG_AUTO_FOCUS");
				if(mCameraPreview != null)
					mCameraPreview.autoFocus();
				break;
				
			case MSG_DEALY:
				Log.e(TAG, "handleMessage MSG_DEALY");
				handleOpenAndSendSleepTime(0);
				break;
			case MSG_RELEASE:
				Log.e(TAG, "handleMessage MSG_RELEASE");
				handleReleaseCamera();
				break;
			default:
				break;
			}
		}
	};
	
	private static final int MSG_DEALY = 0x10;
	private static final int MSG_RELEASE = 0x11;
	private static final int MSG_DEALY_TAKEN = 0x12;
	private static final int MSG_AUTO_FOCUS = 0x13;
	static final int MSG_CIRCLE_BMP = 0x20;
	static final int MSG_PICTURE_SAVED = 0x21;
	
	private static final long TAKE_PIC_TIME = 500L;
	private static final long DELAY_TIME = 30000L;
	
	private static final int TYPE_PAGER_APP = 1;
	
	private static final String KEY_CAMERA = "Camera";
	private static final String WINDOW_KEY_CAMERA = "CcameraCamera";
	private static final String KEY_VALUE_BOOLEAN = "KEY_VALUE_BOOLEAN";
	private static final String KEY_VALUE_INT = "KEY_VALUE_INT";
	private static final String KEY_VALUE_INT_1 = "KEY_VALUE_INT_1";
	private static final String KEY_VALUE_STRING = "KEY_VALUE_STRING";
	private static final String KEY_VALUE_STRING_1 = "KEY_VALUE_STRING_1";
	private static final String KEY_TIME_SLEEP = "KEY_TIME_SLEEP";
	
	/**
	 * Each pager change is recorded before acting on it, so showCameraPreview() later sees the
	 * same position.
	 */
	private final MonitorCallback mMonitorCallback = new MonitorCallback(){
		@Override
		public void onPagerPositionChanged (boolean isLeft, int pagerIndex, String key, String childKey, Bundle attrs){
			boolean show = true;
			Log.e(TAG, "onPagerPositionChanged down = "+isLeft+", type = "+pagerIndex+", tag = "+key+", cTag = "+childKey);
			mSavedata.putBoolean(KEY_VALUE_BOOLEAN, isLeft);
			mSavedata.putInt(KEY_VALUE_INT, pagerIndex);
			mSavedata.putString(KEY_VALUE_STRING, key);
			mSavedata.putString(KEY_VALUE_STRING_1, childKey);
			setTag(R.id.self_key, mSavedata);
			// On pager 1, the camera window of the "Camera" key (not moving left) opens the
			// camera, another window of that key releases it after DELAY_TIME, and anything else
			// releases it at once.
			if(pagerIndex == TYPE_PAGER_APP){
				if(isLeft || !KEY_CAMERA.equals(key))
					show = false;
				if(show && WINDOW_KEY_CAMERA.equals(childKey)){
					// The count read from attrs is the KEY_TIME_SLEEP value;
					// handleSendCameraSleepTime stores 1 there, and a non-zero count opens the
					// camera without dispatching again.
					if(CameraManager.instance().removeDelay())
						handleOpenAndSendSleepTime(attrs.getInt(KEY_TIME_SLEEP, 0));
					mCurrentTime = System.currentTimeMillis();
				}else if(show){
					handleDelayClose(DELAY_TIME);
					CameraManager.instance().releaseDelay(DELAY_TIME);
				}else{
					handleDelayClose(0);
				}
			}else{
				handleDelayClose(0);
				// Leaving the camera page for another pager resets the timing base used by the GA
				// timing calls.
				if(!isLeft && KEY_CAMERA.equals(key)){//from Camera to other app
					mCurrentTime = System.currentTimeMillis();
				}
			}
		}
		
		@Override
		public void onScreenTurnedOn() {
			Log.e(TAG, "onScreenTurnedOn");
			// Reopens only if the saved position is still the camera window.
			if(showCameraPreview()){
				if(CameraManager.instance().removeDelay())
					handleOpenAndSendSleepTime(0);
				mCurrentTime = System.currentTimeMillis();
			}
		}
		
		@Override
		public void onScreenTurnedOff(int why) {
			Log.e(TAG, "onScreenTurnedOff");
			// Releases at once, and queues a shutter unlock so a press just before the screen went
			// off does not leave the button locked.
			handleDelayClose(0);
			mHandler.removeMessages(MSG_DEALY_TAKEN);
			mHandler.sendEmptyMessageDelayed(MSG_DEALY_TAKEN, TAKE_PIC_TIME);
		};
		
	};
	
	private final CameraSurfaceView.CameraListener mCameraListener = new CameraSurfaceView.CameraListener(){

		@Override
		public void onTakePicture(Camera.CameraInfo cameraInfo, int degrees, Camera.Size previewSize, byte[] data) {
			Log.e(TAG, "onTakePicture facing = "+cameraInfo.facing+", degrees = "+degrees);
			mHandler.removeMessages(MSG_DEALY_TAKEN);
			mHandler.sendEmptyMessageDelayed(MSG_DEALY_TAKEN, TAKE_PIC_TIME);
			ImageSaver.SaveRequest request = new ImageSaver.SaveRequest();
			request.data = data;
			request.facing = cameraInfo.facing;
			request.facing = 0;
			if(previewSize != null){
				request.width = previewSize.width;
				request.height = previewSize.height;
			}
			//if front camera
			request.degrees = 1 == cameraInfo.facing?(360-degrees)%360:degrees;
			request.dateTaken = System.currentTimeMillis();
			ImageSaver saver = new ImageSaver(getContext(), mHandler, request);
			saver.start();
		}

		@Override
		public void onDelayAutoFacus() {
			mHandler.removeMessages(MSG_AUTO_FOCUS);
			// Any pending refocus is replaced, so only the latest request fires, 300 ms later.
			mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 300);
		}

		@Override
		public void onPreviewSizeChanged(Camera.CameraInfo cameraInfo, Camera.Size previewSize) {
			if(mCameraPreview != null){
				mCameraPreview.setPreviewSize(cameraInfo,previewSize);
			}
		}

		@Override
		public void onOpenCameraError(boolean error) {
			if(error){
				// Pending open or release messages are dropped, and an open camera is released at
				// once, so the release does not hide the panel shown below.
				mHandler.removeMessages(MSG_DEALY);
				mHandler.removeMessages(MSG_RELEASE);
				if(mIsCameraOpen){
					handleReleaseCamera();
				}
				if(mErrorV != null)
					mErrorV.setVisibility(View.VISIBLE);
				if(mTakeCamera != null)
					mTakeCamera.setVisibility(View.INVISIBLE);
			}else{
				if(mErrorV != null)
					mErrorV.setVisibility(View.GONE);
				if(mTakeCamera != null)
					mTakeCamera.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraView(Context context) {
		this(context, null);
	}
	
	public CameraView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	


	 
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCameraActionPt = findViewById(R.id.camera_action_pt);
		mSwitchCamera = findViewById(R.id.btn_camera_switch);
		mTakeCamera = findViewById(R.id.btn_camera_main);
		mSwitchParent = findViewById(R.id.switch_pt);
		mSwitchView = findViewById(R.id.switchView);
		mSwitchView.setOnSwitchChanged(new SwitchView.OnSwitchChanged() {
			
			@Override
			public void onSwitchTouchUpChanged(boolean on) {
				if(on){
					if(mCameraPreview == null){
						GA.sendCameraOpenTiming(getContext(), mCurrentTime);
						handleOpenAndSendSleepTime(0);
						mSwitchView.setSwitchOn(false);
					}
				}
				findViewById(R.id.title_camera).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSwitchTouchDown() {
				findViewById(R.id.title_camera).setVisibility(View.GONE);
			}
		});
		mAnimationView = findViewById(R.id.vCameraAnima);
		mErrorV = findViewById(R.id.ll_open_error);
		// The action panel's height is set from ViewUtil.exactHeight.
		ViewUtil.updateViewLayoutParams(this, mCameraActionPt, ViewUtil.exactHeight(getContext()));
		mSwitchCamera.setOnClickListener(this);
		mTakeCamera.setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		initAnimation();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mSavedata = (Bundle) getTag(R.id.self_key);
		if(mSavedata == null)
			mSavedata = new Bundle();
		CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
	}

	@Override
	protected void onDetachedFromWindow() {
		// A page that leaves with no release queued (a jump of pages) releases the camera now.
		if (mIsCameraOpen && !mHandler.hasMessages(MSG_RELEASE)) handleReleaseCamera();
		mHandler.removeMessages(MSG_AUTO_FOCUS);
		mHandler.removeMessages(MSG_DEALY);
		mHandler.removeMessages(MSG_RELEASE);
		if(mCameraPreview != null){
			mCameraPreview.closeCamera();
		}
		CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
		// Reports the saved position to the monitor under KEY_CAMERA, with this view's tag cast to
		// String as the child key.
		CoverMonitor.instance(getContext()).notifyAppDataChanged(KEY_CAMERA, (String) getTag(), mSavedata);
		
		super.onDetachedFromWindow();
	}

	
	/**
	 * Volume keys are always consumed, so they never change the volume here; a picture is taken
	 * only on key up while a preview exists and the saved position is the camera window.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		Log.e(TAG, "dispatchKeyEvent");
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (KeyEvent.ACTION_UP == event.getAction() 
					&& mCameraPreview != null 
					&& showCameraPreview()) {
				handleTakePicture();
			}
			handled = true;
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	
	}
	
	@Override
	public void onClick(View v) {
		// Records the touch time with the mediator callback, if one is registered, before handling
		// the click.
		CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext())
				.getMediatorCallBack();
		if (mc != null)
			mc.setOnClickTouchHandledTime();		
		switch (v.getId()) {
		case R.id.btn_camera_main:
		{
			// With no preview the shutter button opens the camera instead of shooting.
			if(mCameraPreview == null)
			{
				handleOpenAndSendSleepTime(0);
				break;
			}
			handleTakePicture();
		}
			break;
		case R.id.btn_camera_switch:
			if(mCameraPreview != null){
				mHandler.removeMessages(MSG_AUTO_FOCUS);
				mCameraPreview.switchCamera();
			}
			break;
		case R.id.btn_gallery:
			try{
				ViewParent vp = getParent();
				Log.e(TAG, "vp = "+vp);
				// Moves a parent PagerVertical to item 1 with animation; any exception is
				// swallowed.
				if(vp != null && vp instanceof PagerVertical){
					((PagerVertical)vp).setCurrentItem(1, true);
				}
			 }catch(Exception e){
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The caller must make sure mCameraPreview is non-null. With mDelayTime at 1200, the first
	 * call gets false from checkDelay and shoots; later calls get true until MSG_DEALY_TAKEN. A
	 * failed shot queues the unlock here, while a successful shot gets it from onTakePicture.
	 */
	void handleTakePicture(){
		Log.e(TAG, "handleTakePicture mOnDelaying = "+mOnDelaying);
		if(mDelayTime <= 0 || !checkDelay()){
			if(mCameraPreview.takePicture()){
				mTakeCamera.setImageResource(R.drawable.btn_camera_main_press);
				GA.sendCameraPicTiming(getContext(), mCurrentTime);
				mCurrentTime = System.currentTimeMillis();
			}else{
				mHandler.removeMessages(MSG_DEALY_TAKEN);
				mHandler.sendEmptyMessageDelayed(MSG_DEALY_TAKEN, TAKE_PIC_TIME);
			}
		}
	}
	
	/**
	 * Idempotent through mIsCameraOpen. The preview is inflated once and added at index 0, so it
	 * draws beneath the controls. The switch-camera button is shown only if the device allows the
	 * front camera and more than one camera exists.
	 */
	void handleOpenCamera() {
		Log.e(TAG, "handleOpenCamera");
		if(!mIsCameraOpen){
			mIsCameraOpen = true;
			if (mCameraPreview == null) {
				mCameraPreview = (CirclePreview) LayoutInflater.from(getContext())
						.inflate(R.layout.camera_circle_preview, this, false);
				mCameraPreview.setCameraListener(mCameraListener);
				addView(mCameraPreview, 0);
			}
			mSwitchParent.setVisibility(View.GONE);
			mTakeCamera.setVisibility(View.VISIBLE);
			if(InterfaceMediator.DeviceProperties.showFrontCamera())
				mSwitchCamera.setVisibility(CameraManager.instance().cameraNumbers() > 1 ?View.VISIBLE
						: View.GONE);
			else
				mSwitchCamera.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets the controls to the closed state, closes and removes the preview so the next open
	 * inflates a new one, and then asks CameraManager to release.
	 */
	void handleReleaseCamera(){
		Log.e(TAG, "handleReleaseCamera");
		mHandler.removeMessages(MSG_AUTO_FOCUS);
		mSwitchCamera.setVisibility(View.GONE);
		mTakeCamera.setVisibility(View.GONE);
		mErrorV.setVisibility(View.GONE);
		mSwitchParent.setVisibility(View.VISIBLE);
		
		if (mCameraPreview != null) {
			mCameraPreview.closeCamera();
			removeView(mCameraPreview);
			mCameraPreview = null;
		}
		CameraManager.instance().releaseAsync();
		mIsCameraOpen = false;
		
		
	}
	
	void initAnimation(){
		mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.camera_circle_anima);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the animation ends its bitmap is recycled and the view is hidden and
				// emptied, so a later frame starts from a blank view.
				setPreviewImg(mAnimationView.getDrawable());
				mAnimationView.setVisibility(View.GONE);
				mAnimationView.setImageBitmap(null);
			}
		});
	}
	
	/**
	 * Recycles the drawable's bitmap if it is a BitmapDrawable whose bitmap is not already
	 * recycled.
	 */
	void setPreviewImg(Drawable drawable){
		if(drawable != null && drawable instanceof BitmapDrawable){
			Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
			Log.e(TAG,"setPreviewImg = "+bmp);
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
			}
		}
	}
	
    private boolean showCameraPreview(){
    	return showCameraPreview(mSavedata.getBoolean(KEY_VALUE_BOOLEAN), mSavedata.getInt(KEY_VALUE_INT), mSavedata.getString(KEY_VALUE_STRING), mSavedata.getString(KEY_VALUE_STRING_1));
    }
    
    /**
     * True only for pager 1, not moving left, key "Camera" and the camera child key. An empty
     * Bundle gives false and 0, so the result is false.
     */
    private final boolean showCameraPreview(boolean isLeft, int pagerIndex, String key, String childKey){
    	boolean result = false;
    	Log.e(TAG, "showCameraPreview down = "+isLeft+", type = "+pagerIndex+", tag = "+key+", cTag = "+childKey);
    	if(pagerIndex == TYPE_PAGER_APP){
	    	if(!isLeft && KEY_CAMERA.equals(key) && WINDOW_KEY_CAMERA.equals(childKey))
	    		result = true;
    	} 
	    return result;
    }
    
    /**
     * The first call flips false to true and returns false, and later calls return true until the
     * flag is cleared.
     */
    private boolean checkDelay(){
    	boolean isDelaying = false;
    	if(!mOnDelaying)
    		mOnDelaying = !mOnDelaying;
    	else
    		isDelaying = mOnDelaying;
    	return isDelaying;
    }
    
    /**
     * Cancels any pending open or release first. A release is queued only when the camera is open,
     * and even a delay of 0 runs later through the Handler rather than inline.
     */
    private void handleDelayClose(long delayTime){
    	Log.e(TAG, "handleDelayClose time = "+delayTime+", mIsCameraOpen = "+mIsCameraOpen);
    	mHandler.removeMessages(MSG_DEALY);
		mHandler.removeMessages(MSG_RELEASE);
    	if(mIsCameraOpen){
			mHandler.sendEmptyMessageDelayed(MSG_RELEASE, delayTime);
		}
    }
    
    /**
     * Sends only when times <= 0, dispatching KEY_TIME_SLEEP as times+1 (0 becomes 1) and
     * DELAY_TIME under KEY_VALUE_INT_1.
     */
    private void handleSendCameraSleepTime(int times){
    	if(times <= 0){
    		Bundle bd = new Bundle();
    		bd.putLong(KEY_VALUE_INT_1, DELAY_TIME);
    		bd.putInt(KEY_TIME_SLEEP, ++times);
    		CoverMonitor.instance(getContext()).dispatchPagerChanged(false, KEY_CAMERA, WINDOW_KEY_CAMERA, bd);
    	}
    }
    
    private void handleOpenAndSendSleepTime(int times){
    	handleSendCameraSleepTime(times);
		// A queued release is dropped before opening, so it cannot close the camera that is about
		// to open.
		mHandler.removeMessages(MSG_RELEASE);
		handleOpenCamera();
		mCurrentTime = System.currentTimeMillis();
    }

	
}
