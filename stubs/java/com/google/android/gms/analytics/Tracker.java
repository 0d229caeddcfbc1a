// Stand-in for Google Analytics' Tracker (the Play services runtime is not available on this host):
// sends nothing, but keeps the current screen name and the screen name of every hit sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final int configResId;
    private String screenName;
    private final List<String> sentScreenNames = new ArrayList<String>();

    Tracker(String trackingId, int configResId) {
        this.trackingId = trackingId;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        sentScreenNames.add(screenName);
    }

    // ---- Stand-in helpers for tests ----

    /** The screen name set last (null before any). */
    public String getScreenName() {
        return screenName;
    }

    /** The screen name current at each send(), in order. */
    public synchronized List<String> getSentScreenNames() {
        return Collections.unmodifiableList(new ArrayList<String>(sentScreenNames));
    }

    /** Property id given to newTracker(String), or null for a tracker made from an XML config. */
    public String getTrackingId() {
        return trackingId;
    }

    /** XML config resource given to newTracker(int), or 0. */
    public int getConfigResId() {
        return configResId;
    }
}
