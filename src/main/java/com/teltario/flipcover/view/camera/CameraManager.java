/*
 * Manages one Android Camera through a lazily created singleton: opens, releases and switches
 * cameras on short-lived worker threads, then reports each result through a Handler to an
 * AsyncCameraListener. AsyncStatus tracks the operation in flight and at most one queued opposite
 * operation. An open requested during a release, or a release requested during an open, therefore
 * runs once the first finishes. releaseDelay schedules a release that removeDelay, openAsync and,
 * when they act, switchAsync and releaseAsync cancel. Static helpers choose picture and preview
 * sizes and compute the display orientation for the current camera.
 */
package com.teltario.flipcover.view.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.WindowManager;

import com.teltario.flipcover.util.Log;

import java.util.List;

public class CameraManager {
    static final String TAG = CameraManager.class.getName();

    /* Camera */
    private Camera mCamera;
    /**
     * One CameraInfo is reused for every query, and getCameraInfo returns this same object, so
     * each later query overwrites what an earlier caller holds.
     */
    private final CameraInfo mCameraInfo = new CameraInfo();
    /**
     * Shared between the synchronized entry points and the Handler, which decides from it whether
     * to report a result or start the queued operation.
     */
    private final AsyncStatus mAsyncStatus = new AsyncStatus();
    private int mNumberOfCameras;
    /**
     * Index of the first back-facing camera; it stays 0 when no camera faces back.
     */
    private int mDefaultCameraId;
    private int mCurrentCameraId;
    /**
     * Created on the first instance() call; the Handler below binds to the looper of that calling
     * thread.
     */
    private static CameraManager mCM;
    private AsyncCameraListener mCameraListener;

    /* messages */
    private static final int MSG_CAMERA_OPEN = 1;
    /**
     * A switch is sent as MSG_CAMERA_OPEN + MSG_CAMERA_RELEASE (3), distinct from both single
     * operations.
     */
    private static final int MSG_CAMERA_RELEASE = 2;
    /**
     * Kept apart from 1, 2 and 3 so a scheduled release never collides with a worker result.
     */
    private static final int MSG_DELAY_RELEASE = 16;

    /**
     * action is the operation now running (0 idle, MSG_CAMERA_OPEN, MSG_CAMERA_RELEASE); a switch
     * counts as an open. pendingAction is the one operation queued behind it, with pendingCameraId
     * as the target of a queued open.
     */
    class AsyncStatus {
        int action;
        int pendingAction;
        int pendingCameraId;

        AsyncStatus() {
            action = 0;
            pendingAction = 0;
            pendingCameraId = -1;
        }

        boolean isOpening() {
            return action == MSG_CAMERA_OPEN;
        }

        boolean isReleasing() {
            return action == MSG_CAMERA_RELEASE;
        }

        void resetAction() {
            action = 0;
        }

        /**
         * pendingCameraId is left as is; it is read only when pendingAction was set together with
         * it.
         */
        void resetPending() {
            pendingAction = 0;
        }

        @Override
        public String toString() {
            return "AsyncStatus [action=" + action + ", pendingAction=" + pendingAction + "]";
        }

    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result clears the in-flight action first, so that a queued openAsync or releaseAsync
            // called below sees an idle state and actually starts. A delayed release is no result.
            if (msg.what != MSG_DELAY_RELEASE) mAsyncStatus.resetAction();
            switch (msg.what) {
                case MSG_CAMERA_OPEN:
                // A finished switch is handled exactly like a finished open.
                case MSG_CAMERA_OPEN + MSG_CAMERA_RELEASE:
                    Log.e(TAG, "handleMessage MSG_CAMERA_OPEN, " + mAsyncStatus);
                    // A release queued during the open wins: the fresh camera is released instead
                    // of reported, and the listener later gets onCameraAsyncReleased.
                    if (MSG_CAMERA_RELEASE == mAsyncStatus.pendingAction) {
                        mAsyncStatus.resetPending();
                        releaseAsync();
                    } else {
                        if (mCameraListener != null) {
                            mCameraListener.onCameraAsyncOpened((Camera) msg.obj);
                        }
                    }
                    break;

                case MSG_CAMERA_RELEASE:
                    Log.e(TAG, "handleMessage MSG_CAMERA_RELEASE, " + mAsyncStatus);
                    if (MSG_CAMERA_OPEN == mAsyncStatus.pendingAction) {
                        mAsyncStatus.resetPending();
                        // The stored id is checked by openAsync, which falls back to the default
                        // camera when it is out of range.
                        openAsync(mAsyncStatus.pendingCameraId);
                    } else {
                        if (mCameraListener != null) {
                            mCameraListener.onCameraAsyncReleased();
                        }
                    }
                    break;

                case MSG_DELAY_RELEASE:
                    Log.e(TAG, "handleMessage MSG_DEALY_RELEASE, " + mAsyncStatus);
                    // Goes through releaseAsync so a release already running or an open in flight
                    // is respected.
                    releaseAsync();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs the blocking Camera calls off the Handler thread and posts the outcome back with the
     * same message code.
     */
    class CameraOp extends Thread {
        int msg;
        int cameraId;

        CameraOp(int _msg, int _cameraId) {
            msg = _msg;
            cameraId = _cameraId;
        }

        /**
         * cameraId stays 0 here; a release never reads it.
         */
        CameraOp(int _msg) {
            msg = _msg;
        }

        @Override
        public void run() {
            switch (msg) {
                case MSG_CAMERA_OPEN + MSG_CAMERA_RELEASE:
                    // switching: release the current camera, then fall through to open the next one
                    releaseInsert();
                case MSG_CAMERA_OPEN:
                    // msg.obj is null when Camera.open failed, and the listener receives that
                    // null.
                    mHandler.obtainMessage(msg, openInsert(cameraId)).sendToTarget();
                    break;
                case MSG_CAMERA_RELEASE:
                    releaseInsert();
                    mHandler.obtainMessage(msg).sendToTarget();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Counts cameras and picks the first back-facing one as both default and current; with no
     * cameras the count is 0 and both ids stay 0.
     */
    private CameraManager() {
        mNumberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mDefaultCameraId = i;
                mCurrentCameraId = mDefaultCameraId;
                break;
            }
        }
    }

    public static CameraManager instance() {
        if (mCM == null) {
            mCM = new CameraManager();
        }
        return mCM;
    }

    public void setAsyncCameraListener(AsyncCameraListener l) {
        mCameraListener = l;
    }

    public int cameraNumbers() {
        return mNumberOfCameras;
    }

    public int cameraDefaultId() {
        return mDefaultCameraId;
    }

    public int cameraCurrent() {
        return mCurrentCameraId;
    }

    public Camera.CameraInfo getCameraInfo() {
        return getCameraInfo(mCurrentCameraId);
    }

    public Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.getCameraInfo(cameraId, mCameraInfo);
        return mCameraInfo;
    }

    /**
     * Acts only while a camera is held and nothing is running; a switch during an open or release
     * is dropped, not queued. The next id wraps, e.g. with 2 cameras current 1 becomes (1 + 1) % 2
     * = 0. Clearing pending drops any queued open or release.
     */
    public synchronized void switchAsync() {
        Log.e(TAG, "switchAsync " + mAsyncStatus + ", mCamera = " + mCamera);
        if (mCamera != null) {
            mHandler.removeMessages(MSG_DELAY_RELEASE);
            mAsyncStatus.resetPending();
            if (!mAsyncStatus.isOpening() && !mAsyncStatus.isReleasing()) {
                mAsyncStatus.action = MSG_CAMERA_OPEN;
                new CameraOp(MSG_CAMERA_OPEN + MSG_CAMERA_RELEASE, (mCurrentCameraId + 1) % mNumberOfCameras).start();
            }
        }
    }

    /**
     * A call during an open is ignored, but it still clears any release queued behind that open.
     * During a release the id is queued as given. Otherwise an out-of-range id such as -1 is
     * replaced by the default camera.
     */
    public synchronized void openAsync(int cameraId) {
        mHandler.removeMessages(MSG_DELAY_RELEASE);
        Log.e(TAG, "openAsync cameraId = " + cameraId + ", " + mAsyncStatus);
        mAsyncStatus.resetPending();
        if (!mAsyncStatus.isOpening()) {
            if (mAsyncStatus.isReleasing()) {
                mAsyncStatus.pendingAction = MSG_CAMERA_OPEN;
                mAsyncStatus.pendingCameraId = cameraId;
                Log.e(TAG, "openAsync " + mAsyncStatus);
            } else {
                mAsyncStatus.action = MSG_CAMERA_OPEN;
                if (cameraId < 0 || cameraId >= mNumberOfCameras) {
                    cameraId = mDefaultCameraId;
                }
                new CameraOp(MSG_CAMERA_OPEN, cameraId).start();
            }
        }
    }

    /**
     * Cancels a scheduled release and tells the caller whether a camera is currently held.
     */
    public boolean removeDelay() {
        mHandler.removeMessages(MSG_DELAY_RELEASE);
        return mCamera != null;
    }

    /**
     * Replaces any earlier scheduled release, so only the latest delay counts.
     */
    public void releaseDelay(long timeMil) {
        mHandler.removeMessages(MSG_DELAY_RELEASE);
        mHandler.sendEmptyMessageDelayed(MSG_DELAY_RELEASE, timeMil);
    }

    public synchronized void releaseAsync() {
        Log.e(TAG, "releaseAsync " + mAsyncStatus + ", mCamera = " + mCamera);
        // Does nothing when no camera is held and none is being opened. While an open runs, the
        // release is queued behind it.
        if (mCamera != null || mAsyncStatus.isOpening()) {
            mHandler.removeMessages(MSG_DELAY_RELEASE);
            mAsyncStatus.resetPending();
            if (!mAsyncStatus.isReleasing()) {
                if (mAsyncStatus.isOpening()) {
                    mAsyncStatus.pendingAction = MSG_CAMERA_RELEASE;
                    Log.e(TAG, "releaseAsync " + mAsyncStatus);
                } else {
                    mAsyncStatus.action = MSG_CAMERA_RELEASE;
                    new CameraOp(MSG_CAMERA_RELEASE).start();
                }
            }
        }
    }

    /**
     * Runs on a worker thread. The same id with a camera already open returns that camera without
     * reopening. Otherwise mCurrentCameraId is updated before opening, so it names the requested
     * camera even when Camera.open throws and null is returned.
     */
    private Camera openInsert(int cameraId) {
        Log.e(TAG, "openInsert cameraId = " + cameraId + ", mCamera = " + mCamera);
        if (cameraId == mCurrentCameraId && mCamera != null) {
            return mCamera;
        } else {
            mCurrentCameraId = cameraId;
            if (mCamera != null) {
                releaseInsert();
            }
            try {
                mCamera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.e(TAG, e);
                mCamera = null;
            }
            return mCamera;
        }
    }

    /**
     * The outer catch logs any exception, including one from release itself, so the worker thread
     * still posts its result.
     */
    private void releaseInsert() {
        Log.e(TAG, "releaseInsert");
        try {
            if (mCamera != null) {
                // Callbacks are cleared before stopping and releasing. The camera is released even
                // when one of these calls throws.
                try {
                    mCamera.setAutoFocusMoveCallback(null);
                    mCamera.setPreviewCallback(null);
                    mCamera.cancelAutoFocus();
                    mCamera.stopPreview();
                } finally {
                    mCamera.release();
                    mCamera = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    public final int getCameraDisplayOrientation(Context context) {
        int degrees = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Uses the current camera, so the result follows the last open or switch. Front camera,
        // sensor 270, rotation 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. Back camera,
        // sensor 90, rotation 0: (90 - 0 + 360) % 360 = 90.
        CameraInfo info = getCameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (info.orientation + degrees) % 360;
            degrees = (360 - degrees) % 360;
        } else {
            degrees = (info.orientation - degrees + 360) % 360;
        }

        Log.e(TAG, "getCameraDisplayOrientation degrees = " + degrees);
        return degrees;
    }

    /**
     * Returns the entry with the greatest height; on ties the first one wins. A null or empty list
     * yields null.
     */
    public static final Size getMaxPictureSize(List<Size> sizes) {
        Size optimalSize = null;
        if (sizes != null && sizes.size() > 0) {
            int size = 0;
            // find the size with the largest height
            for (Size s : sizes) {
                Log.e(TAG, "getMaxPictureSize " + s.width + ":" + s.height);
                if (s.height > size) {
                    optimalSize = s;
                    size = s.height;
                }
            }
            Log.e(TAG, "getMaxPictureSize optimalSize = " + (optimalSize == null ? "0:0" : optimalSize.width + ":" + optimalSize.height));
        }
        return optimalSize;
    }

    /**
     * Keeps sizes whose width/height ratio is within 0.2 of w/h and whose height is strictly
     * closer than h * 0.2 to h. For w=1600, h=1200, 1280x960 misses (|960-1200| = 240 is not below
     * 240) while 1600x1200 matches with diff 0. With no match it falls back to the tallest size.
     */
    public static final Size getOptimalPictureSize(List<Size> sizes, int w, int h) {
        Size optimalSize = null;
        if (sizes != null && sizes.size() > 0) {
            final double ASPECT_TOLERANCE = 0.2;
            double targetRatio = (double) w / h;

            final double MAX_DIFF = h * ASPECT_TOLERANCE;
            double diff = MAX_DIFF;

            int height = h;
            // Try to find an size match aspect ratio and size
            for (Size size : sizes) {
                Log.e(TAG, "getOptimalPictureSize " + size.width + ":" + size.height);
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                if (Math.abs(size.height - height) < diff) {
                    optimalSize = size;
                    diff = Math.abs(size.height - height);
                }
            }
            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                optimalSize = getMaxPictureSize(sizes);
            }

            Log.e(TAG, "getOptimalPictureSize optimalSize = " + (optimalSize == null ? "0:0" : optimalSize.width + ":" + optimalSize.height));
        }
        return optimalSize;
    }

    public static final Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        // Uses the current camera's info through the singleton.
        return getOptimalPreviewSize(CameraManager.instance().getCameraInfo(), sizes, w, h);
    }

    /**
     * The screen is turned to landscape terms: w is the short side, h the long side and the target
     * ratio is long/short, compared against each size's width/height. A null list or a
     * non-positive screen side returns null, as does an empty list.
     */
    public static final Size getOptimalPreviewSize(CameraInfo cameraInfo, List<Size> sizes, int screenW, int screenH) {
        Log.e(TAG, "info = " + cameraInfo.facing + ", (width,height)=(" + screenW + "," + screenH + ")");
        Size optimalSize = null;
        if (sizes != null && screenW > 0 && screenH > 0) {
            int w = screenW < screenH ? screenW : screenH;
            int h = screenW < screenH ? screenH : screenW;
            final double ASPECT_TOLERANCE = 0.15f;
            double targetRatio = (double) h / w;

            final double MAX_DIFF = w * ASPECT_TOLERANCE;
            double diff = MAX_DIFF;

            // Each candidate height is compared with the short screen side.
            int height = w;
            // Try to find an size match aspect ratio and size
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                Log.e(TAG, "getOptimalPreviewSize " + "" + size.width + ":" + size.height + ", targetRatio:" + targetRatio + ", ratio:" + ratio);
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                if (Math.abs(size.height - height) < diff) {
                    optimalSize = size;
                    diff = Math.abs(size.height - height);
                }
            }
            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                // Without a match within tolerance, each size is scored as 0.6 times its ratio gap
                // plus 0.4 times its relative height gap, and the lowest score wins. For a
                // 1080x2340 screen (target about 2.167), 1920x1080 scores 0.6 * 0.389 + 0.4 * 0 ≈
                // 0.233.
                double dr, da, diffRatio = Double.MAX_VALUE;
                for (Size size : sizes) {
                    dr = Math.abs((double) size.width / size.height - targetRatio);
                    da = (double) Math.abs(size.height - height) / height;

                    diff = dr * 0.6f + da * 0.4f;
                    Log.e(TAG, "getOptimalPreviewSize " + "(dr:da)=" + dr + ":" + da + ", diff:" + diff);
                    if (diff < diffRatio) {
                        optimalSize = size;
                        diffRatio = diff;
                    }
                }
            }
            Log.e(TAG, "getOptimalPreviewSize optimalSize = " + (optimalSize == null ? "0:0" : "" + optimalSize.width + ":" + optimalSize.height));
        }
        return optimalSize;
    }

    /**
     * Both callbacks run on the Handler's looper thread; camera is null when the open failed.
     */
    public interface AsyncCameraListener {
        void onCameraAsyncOpened(Camera camera);

        void onCameraAsyncReleased();
    }
}
