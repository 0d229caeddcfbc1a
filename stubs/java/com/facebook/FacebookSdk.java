// Stand-in for the Facebook SDK's FacebookSdk (the Facebook runtime is not available on this host):
// initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
