// Stand-in for Google Maps' Circle: keeps centre, radius, colours and visibility.
package com.google.android.gms.maps.model;

public class Circle {

    LatLng center;
    double radius;
    final int fillColor;
    final int strokeColor;
    final float strokeWidth;
    boolean visible;

    /**
     * Radius starts at zero, not taken from options as in the real circle.
     */
    protected Circle(CircleOptions options) {
        center = options.center;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
