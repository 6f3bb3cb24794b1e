/*
 * Wraps the camera surface view with a frame and a circular cover, passing camera commands to the
 * surface view and sizing the frame to the preview's proportions. Its own size comes from
 * onSizeChanged and is handed to the surface view; setPreviewSize does nothing until that size is
 * positive. As the surface view's preview callback, it shows or hides the round cover on each
 * frame depending on the stored facing. Each forwarding method does nothing when the surface view
 * child is missing, and takePicture then returns false.
 */
package com.teltario.flipcover.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.CircleCover;

public class CirclePreview extends RelativeLayout implements Camera.PreviewCallback{

	static final String TAG = CirclePreview.class.getName();
	
	private CameraSurfaceView mCameraSurfaceView;
	private SurfaceFrame mSurfaceFrame;
	private CircleCover mCircleCover;
	private int mWidth;
	private int mHeight;
	private int mFacing;
	public CirclePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CirclePreview(Context context, AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	
	public CirclePreview(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// These sizes gate setPreviewSize and are passed on as the surface view's preview config.
		mWidth = w;
		mHeight = h;
		Log.e(TAG, "onSizeChanged (mWidth:mHeight = "+mWidth+":"+mHeight+")");
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.setPreviewConfig(mWidth, mHeight);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSurfaceFrame = findViewById(R.id.camera_surface_frame);
		mCameraSurfaceView = findViewById(R.id.camera_surfaceview);
		mCircleCover = findViewById(R.id.cover_camera_preview_view);
		// Registers this view so each preview frame reaches onPreviewFrame.
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.setPreviewCallback(this);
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
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Empty frames are ignored. Facing 1 shows and enables the cover, and any other facing
		// hides it; visibility is set only when it differs.
		if(mCircleCover != null && (data != null && data.length > 0)){
			if(1 == mFacing){
				if(mCircleCover.getVisibility() != View.VISIBLE)
					mCircleCover.setVisibility(View.VISIBLE);
				mCircleCover.setCircleEnabled(true);
			}else{
				if(mCircleCover.getVisibility() == View.VISIBLE)
					mCircleCover.setVisibility(View.GONE);
			}
		}
	}
	
	public void switchCamera(){
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.switchCamera();
	}

	public void closeCamera(){
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.closeCamera();
	}
	
	public boolean takePicture(){
		if(mCameraSurfaceView != null)
			return mCameraSurfaceView.takePicture();
		return false;
	}

	public void setCameraListener(CameraSurfaceView.CameraListener l){
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.setCameraListener(l);
	}
	
	public void autoFocus(){
		if(mCameraSurfaceView != null)
			mCameraSurfaceView.autoFocus();
		if(mSurfaceFrame != null)
			mSurfaceFrame.autoFocus();
	}
	
	/**
	 * Example: a 720x1080 view gives shortSide 720. On the non-1 branch with a 1280x720 preview,
	 * height is 720 and width is (int)(720*720/1280f) = 405. On the facing-1 branch, width is 720
	 * and height is 1280.
	 */
	public void setPreviewSize(Camera.CameraInfo cameraInfo, Camera.Size previewSize){
		if(mWidth > 0 && mHeight > 0){
			mFacing = cameraInfo.facing;
			mFacing = 0;
			int width = 0;
			int height = 0;
			// The smaller side is used, so the frame fits the view.
			int shortSide = (mWidth < mHeight?mWidth:mHeight);
			if(1 == mFacing){
				width = shortSide;
				height = (int) ((width*previewSize.width) /(float)previewSize.height);
			}else{
				height = shortSide;
				width = (int) ((height*previewSize.height) /(float)previewSize.width);
			}
			Log.e(TAG, "setPreviewSize (width:height = "+width+":"+height+")");
			ViewUtil.updateViewLayoutParams(this, mSurfaceFrame, width, height);
		}
	}

}
