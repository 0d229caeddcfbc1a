// Stand-in for Google Maps' BitmapDescriptorFactory (the Maps runtime is not available on this
// host): wraps a drawable resource id in a BitmapDescriptor stand-in.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
