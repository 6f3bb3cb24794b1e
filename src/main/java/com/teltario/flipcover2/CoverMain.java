/*
 * Activity that stays in front only when its intent carries COVER_SHOW set to true; any other
 * launch or new intent sends its task to the back, or finishes the activity if that fails. The
 * other lifecycle overrides only log and call super.
 */
package com.teltario.flipcover2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.teltario.flipcover.util.Log;

public class CoverMain extends Activity {

	public static final String TAG = CoverMain.class.getName();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate");
		handleExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");
		handleExtras(intent);
	}

	/**
	 * The show value is only logged; the decision reads the extra again, and a missing extra
	 * counts as false, so a plain launch is pushed back while a true value leaves the activity as
	 * it is.
	 */
	void handleExtras(Intent intent) {
		Boolean show = 
				intent ==null?null:intent.getBooleanExtra("COVER_SHOW", false);
				
			Log.e(TAG, "handleExtras intent = "+show);

			Configuration c = getResources().getConfiguration();
			Log.e(TAG, "handleExtras onConfigurationChanged oldConfig:"
					+ c);

			if (intent == null||!intent.getBooleanExtra("COVER_SHOW", false)) {
				// Moves the whole task back even when this is not its root activity; a false
				// return means it could not, so finishing is the fallback.
				if (moveTaskToBack(true)) {
					Log.e(TAG, "handleExtras moveTaskToBack");
				} else {
					Log.e(TAG, "handleExtras finish");
					finish();
				}
			}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.e(TAG, "onConfigurationChanged oldConfig:"
				+ getResources().getConfiguration());
		Log.e(TAG, "onConfigurationChanged newConfig:" + newConfig);
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, "onConfigurationChanged eldConfig:"
				+ getResources().getConfiguration());

	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		Log.e(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		Log.e(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

}
