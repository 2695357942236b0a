// Stand-in for the Google Maps SDK's GoogleMap: the map shown by a MapView, keeping its overlays,
// camera, settings and listeners. It draws no tiles; the MapView's touches pan it and tap it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final LocationListener myLocationUpdates = this::onMyLocation;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private boolean paused = true;
    private boolean cameraEventPosted;

    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
        for (Circle circle : new ArrayList<>(circles)) {
            circle.remove();
        }
        markers.clear();
        view.invalidate();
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

    /**
     * Applies the update at once. The camera move and idle listeners are then told on the main
     * looper, once for all updates made before they run.
     */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
        if (!cameraEventPosted) {
            cameraEventPosted = true;
            handler.post(() -> {
                cameraEventPosted = false;
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    /** Nothing is drawn, so there are no frames to animate: this moves the camera like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: the map is taken to fill the screen.
            width = view.getResources().getDisplayMetrics().widthPixels;
            height = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, width, height, view.getResources().getDisplayMetrics().density);
    }

    public void setMapType(int type) {
        this.mapType = type;
        view.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
        view.invalidate();
    }

    /**
     * While enabled (and the MapView resumed), fixes from the device's location providers go to
     * the OnMyLocationChangeListener. Like the real map this needs the location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        // Listening starts only while resumed, and no permission is checked until then; the real
        // map throws SecurityException at this call when the permission is missing.
        if (enabled && !paused) {
            startLocationUpdates();
        } else if (!enabled) {
            stopLocationUpdates();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // Kept but never called, since no my-location button exists here; the real map calls it
        // when that button is tapped.
        this.myLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    // ---- used by MapView ----

    /**
     * A tap at a screen pixel: the topmost marker whose icon is drawn there is clicked (markers
     * are drawn by z-index, then in the order added), otherwise the map is.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        float density = view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.hit(x - p.x, y - p.y, density) && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            // The real map's default also opens the marker's info window; here only the camera is
            // centred.
            if (!consumed) {
                // The default reaction to a marker click centres the camera on it.
                moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** A drag of the finger by (dx, dy) pixels drags the map with it. */
    void pan(float dx, float dy) {
        Point centre = getProjection().toScreenLocation(camera.target);
        Point moved = new Point(Math.round(centre.x - dx), Math.round(centre.y - dy));
        setCamera(new CameraPosition(getProjection().fromScreenLocation(moved), camera.zoom));
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    void panEnd() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        if (paused) {
            stopLocationUpdates();
        } else if (myLocationEnabled) {
            startLocationUpdates();
        }
    }

    void saveState(Bundle out) {
        out.putDouble("camera.lat", camera.target.latitude);
        out.putDouble("camera.lng", camera.target.longitude);
        out.putFloat("camera.zoom", camera.zoom);
        out.putInt("map.type", mapType);
        out.putBoolean("map.traffic", trafficEnabled);
    }

    void restoreState(Bundle in) {
        if (in.containsKey("camera.lat")) {
            setCamera(new CameraPosition(new LatLng(in.getDouble("camera.lat"), in.getDouble("camera.lng")),
                    in.getFloat("camera.zoom")));
        }
        mapType = in.getInt("map.type", mapType);
        trafficEnabled = in.getBoolean("map.traffic", trafficEnabled);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = zoom == position.zoom ? position : new CameraPosition(position.target, zoom);
        view.invalidate();
    }

    private void startLocationUpdates() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 1000L, 0f, myLocationUpdates, Looper.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(myLocationUpdates);
        }
    }

    private void onMyLocation(Location location) {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
