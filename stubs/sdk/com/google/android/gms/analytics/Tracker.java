// Stand-in for Google Analytics' Tracker: keeps its parameters and every hit sent (merged with them); sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    final Map<String, String> params = new HashMap<String, String>();
    final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Dropped while the app opted out, as with the real tracker. */
    public void send(Map<String, String> hit) {
        if (analytics.appOptOut) {
            return;
        }
        Map<String, String> merged = new HashMap<String, String>(params);
        merged.putAll(hit);
        sentHits.add(merged);
    }
}
