// Stand-in for Google Maps' CameraUpdate (the Maps runtime is not available on this host):
// a camera move; a null target (a zoom alone) leaves the camera's target as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
