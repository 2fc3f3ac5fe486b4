/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl), which no
 * registry here serves. Plain: it keeps the fields set on it (under the Measurement Protocol
 * parameter names: &tid, &cd, &av, &uid ...) and the hits given to send(); nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private long sessionTimeout;
    private boolean autoActivityTracking;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    /** Keeps the hit, joined with the tracker's own fields (the hit's values win). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        if (params != null) hit.putAll(params);
        hits.add(hit);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public synchronized void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /** The hits kept so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
