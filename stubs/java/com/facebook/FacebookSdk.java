// Stand-in for the Facebook SDK's FacebookSdk (the Facebook runtime is not available on this host):
// initialising does nothing but remember that it happened.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    /** Whether sdkInitialize has been called in this process. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
