/*
 * Stand-in for the Google Analytics v3 MapBuilder: builds the parameter map of one hit
 * (screen view, event or timing) with the Measurement Protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name,
            String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category)
                .set("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
                .set("&utv", name).set("&utl", label);
    }

    /** A null value leaves the parameter out. */
    public MapBuilder set(String paramName, String paramValue) {
        if (paramValue != null) {
            mMap.put(paramName, paramValue);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
