// Stand-in for the AMap map SDK's Projection: turns screen pixels of a MapView into map points.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * A snapshot of the camera when AMap.getProjection was called. The map is taken as linear around
 * the camera target, 256 dp for the world at zoom 0, north-south shrunk by the cosine of the
 * target's latitude.
 */
public final class Projection {

    private final LatLng target;
    private final double cx;
    private final double cy;
    private final double degPerPx;
    private final double latScale;

    /**
     * Correct only near the target; the real AMap projection is Mercator-based.
     */
    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.target = target;
        cx = width / 2.0;
        cy = height / 2.0;
        degPerPx = 360.0 / (256.0 * density * Math.pow(2.0, zoom));
        latScale = Math.max(1e-6, Math.cos(Math.toRadians(target.latitude)));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - cy) * degPerPx * latScale,
                target.longitude + (point.x - cx) * degPerPx);
    }

    /** The screen pixel of a map point, the inverse of fromScreenLocation; used by AMap's taps. */
    double[] toScreen(LatLng p) {
        return new double[]{cx + (p.longitude - target.longitude) / degPerPx,
                cy - (p.latitude - target.latitude) / (degPerPx * latScale)};
    }
}
