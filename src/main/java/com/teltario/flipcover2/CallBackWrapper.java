/*
 * Holds the callback supplied by the remote side and forwards wake, sleep and command calls to it,
 * turning a missing callback or a RemoteException into a false or null result instead of an
 * exception. setCall swaps the target, and null stops all forwarding.
 */
package com.teltario.flipcover2;

import android.os.Bundle;
import android.os.RemoteException;

import com.teltario.flipcover.util.Log;

public class CallBackWrapper {
	
	static final String TAG = CallBackWrapper.class.getName();
	
	private IFlipCoverCallBack mCall;
	
	public void setCall(IFlipCoverCallBack call) {
		this.mCall = call;
	}
	
	/**
	 * True only when the call reached the callback without a RemoteException.
	 */
	public boolean wakeUp(long time) {
		
		if (mCall != null) {
			
			try {
				mCall.wakeUp(time);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	public boolean goToSleepAtTime(long atTimeMillis) {
		
		Log.e(TAG, "goToSleepAtTime mCall = " + mCall);
		if (mCall != null) {
			
			try {
				mCall.goToSleepAtTime(atTimeMillis);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Null can mean no callback, a RemoteException, or a null reply; callers cannot tell these
	 * apart.
	 */
	public Bundle execCmd(int cmdId, Bundle args) {
		
		if (mCall != null) {
			
			try {
				return mCall.execCmd(cmdId, args);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
}
