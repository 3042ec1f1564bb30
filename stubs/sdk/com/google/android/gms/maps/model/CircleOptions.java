// Stand-in for Google Maps' CircleOptions: a chained builder of circle settings.
package com.google.android.gms.maps.model;

/**
 * Unlike the real CircleOptions, this one has no radius setter.
 */
public final class CircleOptions {

    LatLng center;
    int fillColor;
    int strokeColor = 0xff000000;
    float strokeWidth = 10;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
