// Stand-in for Google Maps' CameraPosition: only the camera target is kept.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
