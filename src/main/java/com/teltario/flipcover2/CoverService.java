/*
 * Bound service whose binder lets the system side drive the cover UI: show and hide requests, boot
 * and system-ready callbacks, and screen on and off events go to one CoverMediator created in
 * onCreate. The callback passed with boot or system-ready is stored in a shared CallBackWrapper,
 * which an airplane-mode receiver also uses to send a command back. On a show with no send
 * recorded for the current local day, it posts a runnable that passes the current cover settings
 * to GA.sendEvents and saves the time in Preferences, so the daily check survives restarts.
 * onDestroy releases the receiver and mediator, then exits the process.
 */
package com.teltario.flipcover2;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.quicksetting.QuickSetAirMode;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import java.util.TimeZone;

public class CoverService extends Service {

    private Context mContext = null;
    private CoverMediator mCoverMediator;
    private CallBackWrapper mCallBackWrapper;
    private Handler handler;
    /**
     * Zero means no send is recorded; it is loaded from Preferences in onCreate, set before the
     * runnable is posted, saved after a successful send and reloaded after a failed one.
     */
    long lGALastSentTime = 0L;
    
    /**
     * a day time in milliseconds.
     */
    private static final int DAY = 24 * 3600 * 1000;

    /**
     * The interval bound first rejects pairs a day or more apart; then local day numbers are
     * compared. With a +2 h offset, 79,200,000 becomes local day 1 while 3,600,000 is day 0, so
     * they differ although they are 21 hours apart.
     */
    private static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        final long interval = ms1 - ms2;
        return interval < DAY && interval > -1L * DAY && toDay(ms1) == toDay(ms2);
    }

    /**
     * get date time during epoch time.
     * 
     * @param ms
     *      epoch time.
     * @return
     *      date time.
     */
    private static long toDay(long ms) {
        // Adds the zone offset in effect at that instant, daylight saving included, so the day
        // number changes at local midnight instead of UTC midnight.
        return (ms + TimeZone.getDefault().getOffset(ms)) / DAY;
    }

    /**
     * Runs on the Handler made in onCreate; any exception in one of the sends skips the save
     * below.
     */
    private Runnable mRunnableGASentCoverSetting = new Runnable() {
		@Override
		public void run() {
			try {
				SettingCommonUtil mUtil = SettingCommonUtil.getInstance(mContext);
				GA.sendEvents(mContext, "CoverSetting", "ShowCoverView", "Enable", null);
				GA.sendEvents(mContext, "CoverSetting", "LockORNot", (!mUtil.automaticUnlock() ? "Lock" : "'Unlock"), null);
				GA.sendEvents(mContext, "CoverSetting", "CalendarNotification", (mUtil.showCalendarNotification() ? "Enable" : "'Disable"), null);
				GA.sendEvents(mContext, "CoverSetting", "AutomaticSleep", (mUtil.getCoverScreenSleepTimeout() + "ms"), null);
				GA.sendEvents(mContext, "CoverSetting", "AlwaysClock", (mUtil.autoShowClock() ? "Enable" : "'Disable"), null);
				KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
				GA.sendEvents(mContext, "CoverSetting", "LockScreen", (null != km && km.isKeyguardSecure()) ? "'Set" : "NotSet", null);
				
				// Saves the time set in showFlipCover only after every send call has returned.
				Preferences.putLong(mContext, "KEY_GA_COVER_SETTING_LAST_SENT", lGALastSentTime);
				Log.i("CoverService", "Send cover setting GA data success");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("CoverService", "Send cover setting GA data error");
				try {
					// Goes back to the last saved time, so the next show compares against the last
					// completed send rather than this failed attempt.
					lGALastSentTime = Preferences.getLong(mContext, "KEY_GA_COVER_SETTING_LAST_SENT", 0);
				} catch (Exception ex) {}
			}
		}
	};
    
    private final IFlipCoverService.Stub mBinder2 = new IFlipCoverService.Stub() {
    	
    	@Override
    	public void showFlipCover(Bundle options) throws RemoteException
    	{
			// A monkey run skips both showing the cover and the settings report.
			if(!ActivityManager.isUserAMonkey()){
				mCoverMediator.show();
				Log.i("CoverService", "showFlipCover version");
				final long time = System.currentTimeMillis();
				if (0 == lGALastSentTime || !isSameDayOfMillis(lGALastSentTime, time)) {
					Log.i("CoverService", "Ready to send cover setting GA data");
					// Local copy because onDestroy nulls the field; with no handler nothing is
					// posted and lGALastSentTime is not changed.
					final Handler h = handler;
					if (null != h) {
						lGALastSentTime = time;
						try {
							// Drops a post still pending, so at most one report is queued.
							h.removeCallbacks(mRunnableGASentCoverSetting);
						} catch (Exception e) {}
						h.post(mRunnableGASentCoverSetting);
					}
				}
			}else{
				Log.i("CoverService", "user is a monkey, skip show FlipCover");
			}
        }
    	
    	@Override
		public void hideFlipCover(Bundle options) throws RemoteException {
			mCoverMediator.hide();
		}

    	@Override
		public void onBootCompleted(Bundle options, IFlipCoverCallBack cb)
				throws RemoteException {
    		// The wrapper object stays the same and only its target changes; the mediator gets
    		// null rather than a wrapper with no target.
    		mCallBackWrapper.setCall (cb);
    		mCoverMediator.onBootCompleted(cb==null?null:mCallBackWrapper);
		}
    	
		@Override
		public void onSystemReady(Bundle options, IFlipCoverCallBack cb)
				throws RemoteException {
			mCallBackWrapper.setCall (cb);
			mCoverMediator.onSystemReady(cb==null?null:mCallBackWrapper);
		}

		@Override
		public void onScreenTurnedOff(int why, Bundle options)
				throws RemoteException {
			mCoverMediator.onScreenTurnedOff(why);
		}

		@Override
		public void onScreenTurnedOn(Bundle options) throws RemoteException {
			mCoverMediator.onScreenTurnedOn();
		}

		@Override
		public boolean isFlipCoverShowing() throws RemoteException {
			return false;
		}
		
		@Override
		public Bundle execCmd(int cmdId, Bundle args) throws RemoteException {
			return null;
		}

		@Override
		public boolean isFlashLightOn() throws RemoteException {
			return false;
		}

		@Override
		public boolean isFlashLightSelected() throws RemoteException {
			return false;
		}

		@Override
		public void turnOffFlashLight(Bundle options) throws RemoteException {
		}
		
		@Override
		public void showDeviceOptionView(Bundle options) throws RemoteException {
		}
		
	};
    
    /**
     * For the airplane-mode action, sends command 1 when the state extra is true and 0 otherwise;
     * with no callback set, execCmd just returns null and the result is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() { 
      	 @Override
      	 public void onReceive(Context context, Intent intent) {
      		 String action = intent==null?null:intent.getAction();
      		 Log.e("CoverService", "onReceive action = "+action);
      		 if(QuickSetAirMode.ACTION_AIRMODE.equals(action)) {
			    	if(mCallBackWrapper!=null){
			    		boolean states = intent.getBooleanExtra("state", false);
			    		mCallBackWrapper.execCmd(states?1:0, null);
			    	}
			    }
      	 }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CoverService", "onCreate version");
        if(mCallBackWrapper == null)
        {
        	mCallBackWrapper = new CallBackWrapper();
        }
        handler = new Handler();
        mContext = getApplicationContext();
        //recover GA_COVER_SETTING_LAST_SENT
        lGALastSentTime = Preferences.getLong(mContext, "KEY_GA_COVER_SETTING_LAST_SENT", 0);
        if(mCoverMediator == null)
        	mCoverMediator = new CoverMediator(mContext );
        else 
        	mCoverMediator.initMonitor();
        
        IntentFilter filter = new IntentFilter();
		filter.addAction(QuickSetAirMode.ACTION_AIRMODE);
		// Registered on the application context, the same one used to unregister in onDestroy.
		mContext.registerReceiver(mReceiver, filter);
		
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder2;
    }

    @Override
    public void onDestroy() {
        Log.i("CoverService", "onDestroy version");
        try 
        {
        	handler.removeCallbacks(mRunnableGASentCoverSetting);
        } 
        catch (Exception e) {}
        handler = null;
        mContext.unregisterReceiver(mReceiver);
        mCoverMediator.destroy(mContext);
        super.onDestroy();
        Log.e("CoverService", "System.exit 0----");
        System.exit(0);
    }

	

}
