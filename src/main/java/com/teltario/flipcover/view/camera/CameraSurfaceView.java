/*
 * Shows a camera preview on a SurfaceView and adds tap-to-focus and still capture on top of an
 * asynchronously opened Camera. Opening and switching go through the CameraManager singleton,
 * which hands the Camera back in onCameraAsyncOpened; that callback applies parameters and starts
 * the preview. Surface callbacks, parameter changes and finished pictures all funnel into
 * startPreview, which first stops any running preview so it can be called repeatedly. A tap is
 * mapped into a focus area and runs a one-shot auto focus, and onAutoFocus restores the focus mode
 * that autoFocus saved in mFocusMode. Every camera call is guarded by mCamera being non-null, so
 * calls made while no camera is held do nothing.
 */
package com.teltario.flipcover.view.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.flashlight.LightServiceBinder;

import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements
        Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback,
        Camera.PictureCallback, SurfaceHolder.Callback, CameraManager.AsyncCameraListener {

    static final String TAG = CameraSurfaceView.class.getName();

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private CameraListener mCameraListener;
    private Camera.PreviewCallback mPreviewCallback;

    /**
     * Picture size chosen in updateCameraParameters and handed to the listener with each JPEG, so
     * it must match what was set on the camera.
     */
    private Size mPicSize;
    private int mWidth, mHeight;
    private int mParentWidth, mParentHeight;
    /**
     * Display turn from CameraManager, used for the preview, for mapping touches back to sensor
     * space and passed along with each picture.
     */
    private int mRotationDegrees = 0;

    /**
     * Single focus area with weight 500, created once and reused: each tap rewrites its rect in
     * place and sets the same list again.
     */
    private List<Area> mAutoFocusArea;
    private boolean mIsAutoFocusOnTouch;
    private boolean mIsAutoFocusOnTouching;
    /**
     * Focus mode in effect before a touch focus switched to auto, restored by onAutoFocus.
     */
    private String mFocusMode;

    private final ShutterCallback mShutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * onOpenCameraError is called after every async open: false when a camera arrived, true when
     * none did.
     */
    public interface CameraListener{
        /** No camera or the camera is been using */
        void onOpenCameraError(boolean hasError);
        /** When the preview size is chosen */
        void onPreviewSizeChanged(CameraInfo info, Size size);
        /** When the preview has been (re)started */
        void onDelayAutoFacus();
        /** When a picture has been taken */
        void onTakePicture(CameraInfo info, int rotationDegrees, Size pictureSize, byte[] data);
    }

    public CameraSurfaceView(Context context) {
        this(context, null, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Stores the parent size, reapplies all camera parameters and restarts the preview, so the new
     * settings take effect at once.
     */
    public void setPreviewConfig(int width, int height) {
        mParentWidth = width;
        mParentHeight = height;
        updateCameraParameters();
        startPreview();
    }

    public void setCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    /**
     * Dropping the reference first makes every guarded call a no-op until the new camera arrives
     * in onCameraAsyncOpened.
     */
    public void switchCamera() {
        mCamera = null;
        CameraManager.instance().switchAsync();
    }

    /**
     * Callbacks are detached before the preview stops so no preview frame or focus event reaches
     * this view afterwards; the Camera object is only dereferenced here, not released.
     */
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.setAutoFocusMoveCallback(null);
            mCamera.setPreviewCallback(null);
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
        }
        mCamera = null;
    }

    public boolean takePicture() {
        Log.e(TAG, "takePicture = " + mCamera);
        boolean ret = false;
        if (mCamera != null) {
            // This view is passed as the JPEG callback and the raw callback is null, so only
            // onPictureTaken receives data; true means the request was issued, not that a picture
            // was taken.
            mCamera.takePicture(mShutterCallback, null, this);
            ret = true;
        }
        return ret;
    }

    public void startPreview() {
        startPreview(mSurfaceHolder);
    }

    /**
     * Stopping first lets this run from surfaceCreated, surfaceChanged, a new parameter set and a
     * finished picture alike. It also clears the touch-focus flag, since stopping the preview ends
     * any focus run. Failures such as setPreviewDisplay throwing are logged and swallowed.
     */
    private void startPreview(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mIsAutoFocusOnTouching = false;
                mCamera.cancelAutoFocus();
                mCamera.stopPreview();
                if (mPreviewCallback != null) {
                    // Only set when present, so a missing callback does not clear one installed
                    // earlier; closeCamera is what clears it.
                    mCamera.setPreviewCallback(mPreviewCallback);
                }
                mCamera.setAutoFocusMoveCallback(this);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                if (mCameraListener != null) {
                    mCameraListener.onDelayAutoFacus();
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * The preview must be stopped before setParameters. An exception at any step skips the rest,
     * including the display orientation.
     */
    private void updateCameraParameters() {
        if (mCamera != null) {
            try {
                mCamera.cancelAutoFocus();
                mCamera.stopPreview();
                Parameters p = mCamera.getParameters();
                // Targets 1024x576 for the preview and 4096x2304 for pictures; if no picture size
                // is chosen, the preview size is used instead.
                Size size = CameraManager.getOptimalPreviewSize(p.getSupportedPreviewSizes(),
                        1024, 576);
                if (size != null) {
                    if (mCameraListener != null) {
                        mCameraListener.onPreviewSizeChanged(CameraManager.instance().getCameraInfo(),
                                size);
                    }
                    p.setPreviewSize(size.width, size.height);
                }
                mPicSize = CameraManager.getOptimalPictureSize(p.getSupportedPictureSizes(),
                        4096, 2304);
                if (mPicSize == null) mPicSize = size;
                if (mPicSize != null) p.setPictureSize(mPicSize.width, mPicSize.height);
                /** Flash mode */
                String mode;
                LightServiceBinder binder = CoverMonitor.instance(getContext()).getFlashLightService();
                // With the torch lit by the flashlight service, the flash is turned off, otherwise
                // set to auto; either mode is applied only if the camera lists it.
                if (binder != null && binder.getTorchlightEnabled()) {
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                } else {
                    mode = Camera.Parameters.FLASH_MODE_AUTO;
                }
                List<String> flashModes = p.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(mode)) {
                    p.setFlashMode(mode);
                }
                Log.e(TAG, "getFlashMode = " + p.getFlashMode());
                /** Auto focus */
                List<String> focusModes = p.getSupportedFocusModes();
                if (focusModes != null) {
                    // Continuous-picture focus is preferred, plain auto is the fallback, and touch
                    // focus is enabled only when one of them exists and the camera accepts at
                    // least one focus area.
                    boolean hasAutoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (hasAutoFocus) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else {
                        hasAutoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                        if (hasAutoFocus) {
                            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    }
                    mIsAutoFocusOnTouch = hasAutoFocus && p.getMaxNumFocusAreas() > 0;
                    if (mIsAutoFocusOnTouch && mAutoFocusArea == null) {
                        mAutoFocusArea = new ArrayList<Area>();
                        mAutoFocusArea.add(new Area(new Rect(), 500));
                    }
                }
                p.set("mode", "NOR");
                mCamera.setParameters(p);
                mRotationDegrees = CameraManager.instance().getCameraDisplayOrientation(getContext());
                mCamera.setDisplayOrientation(mRotationDegrees);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Returns true only when a touch focus is still running after the call; if autoFocus throws,
     * the flag is cleared and false comes back.
     */
    public boolean updateTouchEvent(MotionEvent event) {
        boolean ret = false;
        Log.e(TAG, "updateTouchEvent mIsAutoFocusOnTouch = " + mIsAutoFocusOnTouch
                + ", mIsAutoFocusOnTouching = " + mIsAutoFocusOnTouching);
        // Only one touch focus runs at a time. The flag is cleared by onAutoFocus, a failed
        // autoFocus or startPreview.
        // If updateAutoFocusArea skips its work, the flag stays set until the next startPreview.
        if (mIsAutoFocusOnTouch && !mIsAutoFocusOnTouching && mAutoFocusArea != null) {
            mIsAutoFocusOnTouching = true;
            int x = (int)event.getX();
            int y = (int)event.getY();
            updateAutoFocusArea(x, y, mAutoFocusArea.get(0).rect);
            ret = mIsAutoFocusOnTouching;
        }
        return ret;
    }

    /**
     * Maps a view point to the camera focus space of -1000..1000 and centres a 400-unit square on
     * it. For a 1000 px wide view and no display turn, x = 250 gives cx = -500, so left = -700 and right = -300. Near
     * the right or bottom edge the square shrinks: cx = 900 gives left 700 and right 1000.
     */
    private void updateAutoFocusArea(int x, int y, Rect rect) {
        // Before the first layout mWidth and mHeight are zero, so taps are ignored rather than
        // divided by zero.
        if (mWidth > 0 && mHeight > 0 && mCamera != null) {
            final float normalize = 2000f;
            final float half = normalize / 2f;
            int cx = (int) ((x / (float)mWidth) * normalize - half);
            int cy = (int) ((y / (float)mHeight) * normalize - half);
            // Focus areas are in sensor space, which setDisplayOrientation does not turn: undo
            // the display turn, then the front camera's mirror.
            for (int d = mRotationDegrees; d > 0; d -= 90) {
                int t = cx;
                cx = cy;
                cy = -t;
            }
            if (CameraManager.instance().getCameraInfo().facing == CameraInfo.CAMERA_FACING_FRONT)
                cx = -cx;
            rect.left = MediaOut.clamp(cx - 200, (int)-half, (int)half);
            rect.top = MediaOut.clamp(cy - 200, (int)-half, (int)half);
            rect.right = MediaOut.clamp(rect.left + 400, (int)-half, (int)half);
            rect.bottom = MediaOut.clamp(rect.top + 400, (int)-half, (int)half);
            Log.e(TAG, "x,y:" + x +"," + y + ", w:h" + mWidth + ":" + mHeight +
                    ", cx,cy:" + cx + "," + cy + ", rect:" + rect.toString());
            Parameters parameters = mCamera.getParameters();
            parameters.setFocusAreas(mAutoFocusArea);
            mCamera.setParameters(parameters);
            // A non-forced focus switches to auto mode and starts focusing even while continuous
            // focus is active.
            autoFocus(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.e(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // The holder callback removed in onDetachedFromWindow is added again.
        if (mSurfaceHolder == null) {
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
        }
        CameraManager.instance().setAsyncCameraListener(this);
        // Reopens the camera id saved at the last detach, falling back to the manager's default
        // id.
        CameraManager.instance().openAsync(Preferences.getInt(getContext(),
                "KEY_CURRENT_CAMERA_ID", CameraManager.instance().cameraDefaultId()));
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.e(TAG, "onDetachedFromWindow");
        mPreviewCallback = null;
        closeCamera();
        CameraManager.instance().setAsyncCameraListener(null);
        // The holder is dropped so onAttachedToWindow knows to fetch it and register again.
        mSurfaceHolder.removeCallback(this);
        mSurfaceHolder = null;
        // Saves the current camera so the next attach reopens the same one after a switch.
        Preferences.putInt(getContext(), "KEY_CURRENT_CAMERA_ID",
                CameraManager.instance().cameraCurrent());
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These sizes are the divisors for mapping taps into focus space.
        mWidth = w;
        mHeight = h;
        Log.e(TAG, "onSizeChanged (mWidth:mHeight = " + mWidth + ":" + mHeight +
                "), mCamera = " + mCamera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged (width:height = " + width + ":" + height + ")");
        if (holder.getSurface() != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated mCamera = " + mCamera);
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed");
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.e(TAG, "onAutoFocus success = " + success);
        // Clears the touch flag so the next tap may start focusing, then puts back the mode saved
        // by autoFocus, such as continuous-picture.
        mIsAutoFocusOnTouching = false;
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(mFocusMode);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        Log.e(TAG, "onAutoFocusMoving success = " + start);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.e(TAG, "onPictureTaken");
        if (mCameraListener != null) {
            mCameraListener.onTakePicture(CameraManager.instance().getCameraInfo(),
                    mRotationDegrees, mPicSize, data);
        }
        // The preview stops after a capture, so it is restarted here once the listener has the
        // data.
        startPreview();
    }

    @Override
    public void onCameraAsyncOpened(Camera camera) {
        Log.e(TAG, "onCameraAsyncOpened camera = " + camera);
        mCamera = camera;
        // A null camera means the open failed; parameters are applied before the preview starts so
        // the first frames use the chosen size and orientation.
        if (mCamera != null) {
            updateCameraParameters();
            startPreview();
            if (mCameraListener != null) {
                mCameraListener.onOpenCameraError(false);
            }
        } else if (mCameraListener != null) {
            mCameraListener.onOpenCameraError(true);
        }
    }

    @Override
    public void onCameraAsyncReleased() {
        Log.e(TAG, "onCameraAsyncReleased");
    }

    public void autoFocus() {
        autoFocus(true);
    }
    /**
     * hasAutoFocus is true when the current mode is not plain auto. Forced calls only focus when
     * the camera is already in auto mode: forced with continuous-picture active does nothing,
     * while unforced switches to auto, focuses, and onAutoFocus restores the saved mode.
     */
    public void autoFocus(boolean force) {
        if (mCamera != null) {
            try {
                Parameters parameters = mCamera.getParameters();
                mFocusMode = parameters.getFocusMode();
                boolean hasAutoFocus = !Camera.Parameters.FOCUS_MODE_AUTO.equals(mFocusMode);
                // Focus now if not forced, or if already in auto focus mode
                if (!force || !hasAutoFocus) {
                    if (hasAutoFocus) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        mCamera.setParameters(parameters);
                    }
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(this);
                }
            } catch (Exception e) { mIsAutoFocusOnTouching = false; }
        }
    }
}
