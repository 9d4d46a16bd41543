/*
 * Stand-in for Google Maps' MapView (com.google.android.gms.maps), which is not served here. It
 * renders no map: it draws a plain background and a dot for each marker, placed around the camera
 * target with the Web Mercator projection at the camera's zoom. onCreate starts a new, empty map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the library's MapView, which is a FrameLayout, this stub is a plain View.
 */
public class MapView extends View {

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.RED);
    }

    /**
     * The library restores state from savedInstanceState; here it is ignored and the camera and
     * markers start afresh.
     */
    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
        invalidate();
    }

    /** Nothing is rendered in the background, so there is nothing to resume. */
    public void onResume() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = this.map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        LatLng target = map.getCameraTarget();
        if (target == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        double worldSize = 256 * density * Math.pow(2, map.getCameraZoom());
        for (LatLng marker : map.getMarkerPositions()) {
            float x = getWidth() / 2f + (float) ((x(marker) - x(target)) * worldSize);
            float y = getHeight() / 2f + (float) ((y(marker) - y(target)) * worldSize);
            canvas.drawCircle(x, y, 4 * density, markerPaint);
        }
    }

    private static double x(LatLng position) {
        return (position.longitude + 180) / 360;
    }

    private static double y(LatLng position) {
        double latitude = Math.toRadians(position.latitude);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2;
    }
}
