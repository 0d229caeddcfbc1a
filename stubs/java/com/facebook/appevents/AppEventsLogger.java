// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook runtime is not available on this
// host): activating logs nothing.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
