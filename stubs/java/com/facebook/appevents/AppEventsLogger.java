// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook runtime is not available on this
// host): activating logs nothing but remembers the application it was called with.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private static Application activatedApplication;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application) {
        activatedApplication = application;
    }

    /** Stand-in helper: the application last passed to activateApp, or null if never called. */
    public static synchronized Application getActivatedApplication() {
        return activatedApplication;
    }
}
