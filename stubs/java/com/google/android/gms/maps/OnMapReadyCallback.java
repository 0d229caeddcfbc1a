// Stand-in for Google Maps' OnMapReadyCallback (the Maps runtime is not available on this host):
// the callback a map fragment calls once its GoogleMap stand-in is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
