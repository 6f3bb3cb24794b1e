/*
 * Stand-in for the Google Analytics v3 Tracker. send merges the tracker's own fields (set) with
 * the hit's and hands the hit to the log under the tag "GAv3": "dispatch" when it would go out,
 * "opt-out" when the app opted out and the hit is dropped.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new TreeMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i("GAv3", (mAnalytics.getAppOptOut() ? "opt-out " : "dispatch ") + hit);
    }
}
