/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which is not served here. No
 * map is rendered: it keeps the camera and the markers, and has its MapView redraw its placeholder.
 * getCameraTarget and getMarkerPositions are not in the library; they are there for tests.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final MapView view;
    private final List<LatLng> markers = new ArrayList<>();
    private LatLng target;
    private float zoom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    /**
     * The library returns the new Marker; this stub returns nothing.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        view.invalidate();
    }

    public LatLng getCameraTarget() {
        return target;
    }

    float getCameraZoom() {
        return zoom;
    }

    public List<LatLng> getMarkerPositions() {
        return markers;
    }
}
