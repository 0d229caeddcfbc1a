// Stand-in for Google Maps' MapsInitializer (the Maps runtime is not available on this host):
// there is nothing to set up, so it only remembers that it was called.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }

    /** Stand-in helper: whether initialize(Context) has been called in this process. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
