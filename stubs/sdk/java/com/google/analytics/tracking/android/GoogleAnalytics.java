/*
 * Stand-in for the Google Analytics v3 SDK (com.google.analytics.tracking.android), which no
 * package registry serves. Only the members the app calls: one instance per process, trackers by
 * id, and the app-level opt-out that Tracker.send honours. Nothing goes over the network.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    boolean getAppOptOut() {
        return mAppOptOut;
    }
}
