// Stand-in for Google Maps' Marker: keeps its settings; the GoogleMap that adds it handles remove and info window.
package com.google.android.gms.maps.model;

public class Marker {

    LatLng position;
    final String title;
    final String snippet;
    final BitmapDescriptor icon;
    final boolean draggable;
    boolean visible;

    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        draggable = options.draggable;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Overridden by the map that made the marker. */
    public void remove() {
    }

    /** Overridden by the map that made the marker. */
    public void showInfoWindow() {
    }
}
