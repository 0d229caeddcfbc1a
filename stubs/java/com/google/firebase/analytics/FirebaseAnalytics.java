// Stand-in for Firebase Analytics' FirebaseAnalytics (the Firebase runtime is not available on this
// host): one instance per process that logs nothing but keeps the current screen it was told.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String currentScreen;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }

    /** Stand-in helper: the screen name last given to setCurrentScreen (null before any). */
    public synchronized String getCurrentScreen() {
        return currentScreen;
    }
}
