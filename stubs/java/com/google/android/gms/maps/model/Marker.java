// Stand-in for Google Maps' Marker (the Maps runtime is not available on this host): a marker the
// GoogleMap stand-in keeps, with the position, title and icon it was added with and its visibility.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    /** Made by the GoogleMap stand-in's addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    /** No info window is ever drawn by the stand-in, so there is nothing to hide. */
    public void hideInfoWindow() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ---- Stand-in helpers for tests ----

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }
}
