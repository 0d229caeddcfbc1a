// Stand-in for Google Analytics' Tracker (the Play services runtime is not available on this host):
// sends nothing, but keeps the current screen name and the screen name of every hit sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    private final List<String> sentScreenNames = new ArrayList<String>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        sentScreenNames.add(screenName);
    }

    /** The screen name current at each send(), in order. */
    public synchronized List<String> getSentScreenNames() {
        return Collections.unmodifiableList(new ArrayList<String>(sentScreenNames));
    }
}
