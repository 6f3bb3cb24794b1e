/*
 * Watches the accelerometer and notifies registered listeners when the change in acceleration
 * between samples, scaled by the time between them, passes a threshold. start registers for
 * SENSOR_DELAY_GAME updates, stop unregisters, and onSensorChanged does the measuring.
 */
package com.teltario.flipcover.view.magic8ball;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;

public class UserSensorShakeDetector implements SensorEventListener {

	private static final int THRESHOLD = 1500;

	private static final int UPDATE_INTERVAL = 100;

	private SensorManager mSensorManager;

	private float mLastX, mLastY, mLastZ;

	private long mLastUpdateTime;

	private ArrayList<OnDeviceShakeListener> mListeners;

	public interface OnDeviceShakeListener {
		public void onDeviceShake();
	}

	public UserSensorShakeDetector(Context context) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mListeners = new ArrayList<OnDeviceShakeListener>();
	}

	/**
	 * A listener added twice is kept only once.
	 */
	public void registerOnShakeListener(OnDeviceShakeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Returns false when there is no sensor service or no accelerometer; otherwise returns the
	 * result of registerListener.
	 */
	public boolean start() {
		if (mSensorManager == null) {
			Log.w("SensorShakeDetector", "mSensorManager is null");
			return false;
		}
		Sensor sensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Log.w("SensorShakeDetector", "Sensor.TYPE_ACCELEROMETER is null");
			return false;
		}

		return mSensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Samples less than 100 ms after the last accepted one are dropped, so diffTime is at
		// least 100 from here on.
		long currentTime = System.currentTimeMillis();
		long diffTime = currentTime - mLastUpdateTime;
		if (diffTime < UPDATE_INTERVAL) {
			return;
		}
		mLastUpdateTime = currentTime;
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];
		float z = event.values[SensorManager.DATA_Z];

		float deltaX = x - mLastX;
		float deltaY = y - mLastY;
		float deltaZ = z - mLastZ;

		mLastX = x;
		mLastY = y;
		mLastZ = z;

		// Magnitude of the change divided by the elapsed ms, times 10000. A change of 20 over 100
		// ms gives 2000 and fires, while 15 gives exactly 1500 and does not. The first sample
		// compares against zeros over a very large diffTime, so it stays far below the threshold.
		double diff = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
				* deltaZ)
				/ diffTime * 10000;
		if (diff > THRESHOLD) {
			notifyListeners();
		}
	}

	/**
	 * Calls listeners in registration order, on the thread that delivers the sensor events.
	 */
	private void notifyListeners() {
		for (OnDeviceShakeListener listener : mListeners) {
			listener.onDeviceShake();
		}
	}
}
