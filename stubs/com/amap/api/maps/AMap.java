// Stand-in for the AMap map SDK's AMap: the map of a MapView, keeping its markers, lines,
// circles, camera, settings and listeners. It draws no tiles.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float TAP_RADIUS_DP = 32f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(39.908823, 116.397470);
    private float zoom = 10f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private boolean cameraEventPosted;

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** Removes every marker, line and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        view.invalidate();
    }

    /**
     * No frames are drawn, so animateCamera moves the camera at once like moveCamera. The camera
     * change listener is told on the main looper, once for all moves made before it runs.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(3f, Math.min(20f, update.zoom));
        }
        view.invalidate();
        if (!cameraEventPosted) {
            cameraEventPosted = true;
            handler.post(() -> {
                cameraEventPosted = false;
                if (cameraChangeListener != null) {
                    // Both calls come once per batch here; the SDK calls onCameraChange repeatedly
                    // while the camera moves, then onCameraChangeFinish when it stops.
                    cameraChangeListener.onCameraChange(getCameraPosition());
                    cameraChangeListener.onCameraChangeFinish(getCameraPosition());
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Before the view is laid out the map is taken to fill the screen. */
    public Projection getProjection() {
        int width = view.getWidth(), height = view.getHeight();
        if (width <= 0 || height <= 0) {
            width = view.getResources().getDisplayMetrics().widthPixels;
            height = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(target, zoom, width, height, view.getResources().getDisplayMetrics().density);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A tap at view pixel (x, y): the nearest marker within 32 dp gets it, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Marker best = null;
        // A marker is hit anywhere within 32 dp of its position here; the SDK tests the bounds of
        // each marker's icon.
        double bestDist = TAP_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (Marker m : markers) {
            double[] p = projection.toScreen(m.getPosition());
            double d = Math.hypot(p[0] - x, p[1] - y);
            if (d <= bestDist) {
                best = m;
                bestDist = d;
            }
        }
        if (best != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(best);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
