/*
 * Sends cover-screen UI actions to Google Analytics as screen views, events and timing hits. Each
 * public helper maps an action to fixed category, action and label strings and calls sendScreen,
 * sendEvents or sendTiming. Those three all take the shared tracker from get. The tracker is
 * created lazily on first use and kept in a static field, so the custom dimension and raw field
 * set there are applied once per process and ride on every later hit. Two helpers check a stored
 * preference flag so that their event is sent only while that flag is still false.
 */
package com.teltario.flipcover.ga;

import android.content.Context;

import com.teltario.flipcover.mediator.Preferences;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GA {
	
	static final String TAG = GA.class.getName();

	/**
	 * App selection is reported as a screen view named by uni, not as an event.
	 */
	public static void sendAppSelected(Context context,String uni)
	{
		sendScreen(context, uni);
	}
	
	public static void sendAppSetSelected(Context context,String uni)
	{
	}

	public static void sendPagerSelected(Context context)
	{
		sendEvents(context,"PagerAction","PagerAction","PAGER_SELECTED", null);
	}
	
	public static void sendPagerSetSelected(Context context)
	{
		sendEvents(context,"PagerAction","PagerAction","PAGER_SET_SELECTED", null);
	}
	
	public static void sendScreen(Context context,String screenView)
	{
	   get(context).send(MapBuilder.createAppView()
	            .set(Fields.SCREEN_NAME, screenView).build());
	}

	/**
	 * The show/hide event goes out on every call. sendCircleDeviceShow then adds a second event
	 * only while its preference flag is unset.
	 */
	public static void sendCircleShowHide(Context context)
	{
		sendEvents(context,"CoverView","CircleIndicate","SHOW_HIDE", null);
		sendCircleDeviceShow( context);
	}

	/**
	 * Two events are sent: a generic one under CoverView, and one under AppAction labelled with
	 * uni so the chosen app can be told apart.
	 */
	public static void sendCircleChangedApp(Context context,String uni)
	{
		sendEvents(context,"CoverView","CircleIndicate","CHANGE_APP", null);
		sendEvents(context,"AppAction","CircleChangedApp",uni, null);
	}
	
	public static void sendCircleShow(Context context,String uni)
	{
		sendEvents(context,"CoverView","CircleShow",uni, null);
	}

	public static void sendCircleHide(Context context,String uni)
	{
		sendEvents(context,"CoverView","CircleHide",uni, null);
	}
	    
	/**
	 * The flag is stored as true before the event is sent, so later calls skip the event even if
	 * this send fails. The event is sent at most once while the stored flag stays true.
	 */
	public static void sendCircleDeviceShow(Context context)
	{
		if(!Preferences.getBoolean(context, "KEY_SHOW_CIRCLE")){
			Preferences.putBoolean(context, "KEY_SHOW_CIRCLE", true);
			sendEvents(context,"CoverView","CircleIndicate","DEVICE_SHOW", null);
		}
	}
	
	public static void sendDevices(Context context)
	{
		if(!Preferences.getBoolean(context, "KEY_DEVICES")){
			Preferences.putBoolean(context, "KEY_DEVICES", true);
		   sendEvents(context,"CoverView","Devices","DEVICES", null); 
		}
	}
	
	public static void sendDoubleTapSleep(Context context)
	{
		sendEvents(context,"CoverView","DoubleTap","DOUBLE_TAP_SLEEP", null);
	}

	//EVENT
	public static void sendEvents(Context context,String category,String action,String lable,Long value)
	{
		get(context).send(MapBuilder
			      .createEvent(category,     // Event category (required)
			                   action,  // Event action (required)
			                   lable,   // Event label
			                   value)            // Event value
			      .build());
	}
	
	
	/**
	 * The interval runs from lastmilliseconds, a wall-clock time the caller took earlier. For
	 * example, taken at 1000 and called at 1750, the hit records 750 ms. A clock change in between
	 * can make the interval negative.
	 */
	public static void sendAppTiming(Context context,String uni,long lastmilliseconds)
	{
		sendTiming(context, "CoverView", System.currentTimeMillis()-lastmilliseconds, "AppTime", uni);		
	}
	
	/**
	 * An OPEN event and a timing hit labelled OPEN are sent together, so counts and durations can
	 * be matched.
	 */
	public static void sendCameraOpenTiming(Context context,long lastmilliseconds)
	{
		sendEvents(context,"AppAction","Camera","OPEN", null);
		sendTiming(context, "CoverView", System.currentTimeMillis()-lastmilliseconds, "CameraTime", "OPEN");		

	}
	
	public static void sendCameraPicTiming(Context context,long lastmilliseconds)
	{
		sendEvents(context,"AppAction","Camera","TAKE_PIC", null);
		sendTiming(context, "CoverView", System.currentTimeMillis()-lastmilliseconds, "CameraTime", "TAKE_PIC");		
	}
	
	//TIMING
	public static void sendTiming(Context context, String category,
								long intervalInMilliseconds, String name, String label)
	{
		get(context).send(MapBuilder
			      .createTiming(category,  // Timing category (required)
			    		  intervalInMilliseconds,     // Timing interval in milliseconds (required)
			    		  name,  // Timing name
			    		  label)   // Timing label
			      .build());
	}
	
    /**
     * Shared by every sender and null until the first get call.
     */
    private static Tracker sTracker;

    /**
     * Lazy initialisation with no synchronization. The dimension and field are set on the tracker
     * only on the creating call, before it is returned.
     */
    private static Tracker get(Context context) {
        if (sTracker == null) {
        	sTracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
        	// Dimension index 1 gets "SAMPLE_RATE_30", and the next call stores "30" as a raw
        	// field. Both stay on the tracker, so every later hit carries them.
        	setDimension(1,"SAMPLE_RATE_30",sTracker);
        	setSampleRate("30",sTracker);
        }
        return sTracker;
    }    
    
    private static void setDimension(int setIndex,String cid,Tracker tracker)
    {
    	tracker.set(Fields.customDimension(setIndex), cid);
    }    
    
    private static void setSampleRate(String samplerate,Tracker tracker)
    {
    	// Sets a hit field by its raw parameter name instead of through a Fields constant as
    	// elsewhere.
    	tracker.set("&sf", samplerate);
    }    

}
