// Stand-in for the Google Maps SDK's Projection: turns screen pixels of a MapView into map points.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot of the camera at the time GoogleMap.getProjection was called. The map is taken as
 * linear around the camera target: the whole world is 256 dp wide at zoom 0 and doubles with
 * each zoom level, and north-south distances shrink with the cosine of the target's latitude.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double degreesPerPixel;
    private final double latitudeScale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.degreesPerPixel = 360.0 / (256.0 * density * Math.pow(2.0, camera.zoom));
        this.latitudeScale = Math.max(1e-6, Math.cos(Math.toRadians(camera.target.latitude)));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = camera.target.longitude + (point.x - width / 2.0) * degreesPerPixel;
        double lat = camera.target.latitude - (point.y - height / 2.0) * degreesPerPixel * latitudeScale;
        return new LatLng(lat, lng);
    }

    /** The screen pixel of a map point; the inverse of fromScreenLocation. */
    Point toScreenLocation(LatLng latLng) {
        // Package-private in this stub, while the Maps SDK's toScreenLocation is public.
        double dlng = latLng.longitude - camera.target.longitude;
        dlng = ((dlng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double dlat = latLng.latitude - camera.target.latitude;
        int x = (int) Math.round(width / 2.0 + dlng / degreesPerPixel);
        int y = (int) Math.round(height / 2.0 - dlat / (degreesPerPixel * latitudeScale));
        return new Point(x, y);
    }
}
