// Stand-in for Google Maps' GoogleMap (the Maps runtime is not available on this host): draws
// nothing, but keeps the markers added, the camera target last moved to and the marker click
// listener, so a run or test can see what the app handed the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget;

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
    }

    /** The stand-in has no animation: the camera ends up where the update says at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    // ---- Stand-in helpers for tests ----

    /** Markers currently on the map (added since the last clear()), in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Target of the last camera move that set one, or null if none did. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * Taps a marker as a user would: only a visible marker that is on this map can be tapped.
     * Calls the OnMarkerClickListener and returns what it returned (false if no listener or the
     * marker cannot be tapped).
     */
    public boolean clickMarker(Marker marker) {
        if (marker == null || !markers.contains(marker) || !marker.isVisible()) return false;
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
