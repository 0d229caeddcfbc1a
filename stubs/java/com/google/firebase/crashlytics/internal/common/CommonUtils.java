// Stand-in for Crashlytics' CommonUtils (the Firebase runtime is not available on this host): only
// the root check the app calls; a test or build host is never treated as a rooted device.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isRooted(Context context) {
        return false;
    }
}
