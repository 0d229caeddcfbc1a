// Stand-in for Google Maps' MapsInitializer (the Maps runtime is not available on this host):
// there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
