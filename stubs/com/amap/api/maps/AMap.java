// Stand-in for the AMap map SDK's AMap: the map of a MapView, keeping its markers, camera,
// settings and listeners. It draws no tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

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

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(39.908823, 116.397470);
    private float zoom = 10f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** No frames are drawn, so animateCamera moves the camera at once like moveCamera. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(3f, Math.min(20f, update.zoom));
        }
        view.invalidate();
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

    /**
     * A tap at view pixel (x, y): the nearest marker within 32 dp gets it, else the map. The map
     * is taken as linear around the camera target, 256 dp for the world at zoom 0.
     */
    void tap(float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        double degPerPx = 360.0 / (256.0 * density * Math.pow(2.0, zoom));
        double latScale = Math.max(1e-6, Math.cos(Math.toRadians(target.latitude)));
        double cx = view.getWidth() / 2.0, cy = view.getHeight() / 2.0;
        Marker best = null;
        double bestDist = TAP_RADIUS_DP * density;
        for (Marker m : markers) {
            LatLng p = m.getPosition();
            double mx = cx + (p.longitude - target.longitude) / degPerPx;
            double my = cy - (p.latitude - target.latitude) / (degPerPx * latScale);
            double d = Math.hypot(mx - x, my - y);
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
            mapClickListener.onMapClick(new LatLng(target.latitude - (y - cy) * degPerPx * latScale,
                    target.longitude + (x - cx) * degPerPx));
        }
    }
}
