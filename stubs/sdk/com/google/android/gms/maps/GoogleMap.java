// Stand-in for Google Maps' GoogleMap: keeps markers, circles, camera, info window and listeners; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    final UiSettings uiSettings = new UiSettings();
    CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    boolean myLocationEnabled;
    InfoWindowAdapter infoWindowAdapter;
    /**
     * These listeners are only stored; the stub never calls them, whereas the real map fires them
     * on info window clicks, long presses and marker drags.
     */
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMapLongClickListener onMapLongClickListener;
    OnMarkerDragListener onMarkerDragListener;
    /** The marker whose info window is open, and the view the adapter gave for it (null: default window). */
    Marker infoWindowMarker;
    View infoWindowView;

    GoogleMap() {
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target);
    }

    /** Nothing is drawn, so the camera arrives at once. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored here; the real map throws SecurityException when location permission has not
     * been granted.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void remove() {
                markers.remove(this);
                if (infoWindowMarker == this) {
                    infoWindowMarker = null;
                    infoWindowView = null;
                }
            }

            @Override
            public void showInfoWindow() {
                // Asks the adapter the way the map does: the whole window first, then its contents.
                View view = null;
                if (infoWindowAdapter != null) {
                    view = infoWindowAdapter.getInfoWindow(this);
                    if (view == null) {
                        view = infoWindowAdapter.getInfoContents(this);
                    }
                }
                infoWindowMarker = this;
                infoWindowView = view;
            }
        };
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        // Circles get no remove here, unlike real ones; only clear() takes them off this map.
        Circle circle = new Circle(options) {
        };
        circles.add(circle);
        return circle;
    }

    public final void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }
}
