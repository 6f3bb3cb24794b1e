/*
 * Detects whether the device sits behind a locked secure keyguard and, if so, places a locked-icon
 * view in front of the cover through CoverMonitor. isLocked combines both steps and reports
 * whether the icon was shown.
 */
package com.teltario.flipcover.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover2.R;

public class LockedMsg {
	static final String TAG = LockedMsg.class.getName();
	
	public static boolean isLocked(Context context) {
		boolean isShown = false;
		if (isKeyguardSecureLocked(context)) {
			showLockedMsg(context);
			isShown = true;
		}
		return isShown;
	}
	
	public static boolean isKeyguardSecureLocked(Context context){
		boolean isSecureLocked = false;
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyguardLocked = km.isKeyguardLocked();
		boolean isKeyguardSecure = km.isKeyguardSecure();
		boolean inKeyguardRestrictedInputMode = km
				.inKeyguardRestrictedInputMode();
		Log.e(TAG, "isKeyguardLocked = " + isKeyguardLocked
				+ ", isKeyguardSecure = " + isKeyguardSecure
				+ ", inKeyguardRestrictedInputMode = "
				+ inKeyguardRestrictedInputMode);
		// Requires both a secure keyguard and a current lock. The restricted-input flag is only
		// logged.
		if (isKeyguardSecure && isKeyguardLocked) {
			isSecureLocked = true;
		}
		return isSecureLocked;
	}
	
	public static void showLockedMsg(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
	    // Inflated with no parent and tagged with TAG before being added, so each call creates and
	    // adds a new view.
	    View iconView = inflater.inflate(R.layout.layout_icon_locked, null);
	    iconView.setTag(TAG);  
	    CoverMonitor monitor = CoverMonitor.instance(context);
		monitor.addViewToFront(iconView);
	}
}
