/*
 * Listener for cover events whose hooks do nothing by default, so a subclass overrides only those
 * it needs. The one exception is userActivityTimeOut, which forwards to a mediator callback that
 * must first be registered with setMediatorCallBack.
 */
package com.teltario.flipcover.mediator;

import android.content.ComponentName;
import android.os.Bundle;

import com.teltario.flipcover.view.pager.CoverInfo;

import java.util.List;

public class MonitorCallback {
	static final String TAG = MonitorCallback.class.getName();
    
    private CoverMediator.MediatorCallBack mMediatorCallBack;
    public void setMediatorCallBack(CoverMediator.MediatorCallBack callback) {
        mMediatorCallBack = callback;
    }
    
    /**
     * Without a registered mediator callback the timeout is silently dropped.
     */
    public void userActivityTimeOut() {
        if (mMediatorCallBack != null) {
            mMediatorCallBack.userActivityTimeOut();
        }
    }
	/**
	 * Empty hooks from here on: nothing happens unless a subclass overrides them.
	 */
	public void onBindeService(ComponentName name, boolean isConnected) {
	}
	public void onScreenTurnedOn() {
	}
	public void onScreenTurnedOff(int why) {
	}
	public void onBootCompleted() {}
	public void onRefreshBatteryInfo(BatteryStatus bs) {}
	public void onAppSettingChanged(List<CoverInfo> list) {}
    public void onAppDataChanged(String packageName, String flag, Bundle extra) {}
	public void onPagerPositionChanged(boolean isUp, int whichPager, String packageName, String className, Bundle bundle) {}
    public void onSetPagerCurrentPosition(int whichPager, String packageName, String className, boolean smoothScroll) {}
    public void onSetPagerCurrentPosition(int which, String packageName, int position, boolean smoothScroll) {}
    public void onMediaClientUpdate(int what, MediaClient client) {}
}
