// Stand-in for Google Maps' CameraUpdate (the Maps runtime is not available on this host):
// a camera move as a target and/or a zoom level; a null part leaves that part of the camera as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
