// Stand-in for Google Analytics' GoogleAnalytics (the Play services runtime is not available on this
// host): one instance per process that makes Tracker stand-ins; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** Tracker for a property id such as "UA-XXXXXXXX-X". */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** Tracker configured from an XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
