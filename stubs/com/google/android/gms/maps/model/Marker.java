// Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap, holding its own state.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;
    private float rotation;
    private float zIndex;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is set in the MarkerOptions");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.icon = options.icon;
    }

    /**
     * Whether a tap (dx, dy) pixels from the marker's position falls on its icon as drawn: the
     * bitmap at its own size (the default pin, about 27 x 43 dp, when there is none), its anchor
     * on the position, turned by the rotation about the anchor. Used by GoogleMap's taps.
     */
    public boolean hit(float dx, float dy, float density) {
        float w = icon != null && icon.bitmap != null ? icon.bitmap.getWidth() : 27 * density;
        float h = icon != null && icon.bitmap != null ? icon.bitmap.getHeight() : 43 * density;
        double a = Math.toRadians(-rotation);
        double x = dx * Math.cos(a) - dy * Math.sin(a);
        double y = dx * Math.sin(a) + dy * Math.cos(a);
        return x >= -anchorU * w && x <= (1 - anchorU) * w && y >= -anchorV * h && y <= (1 - anchorV) * h;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("position must not be null");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Degrees clockwise about the anchor point. */
    public void setRotation(float rotation) {
        this.rotation = ((rotation % 360f) + 360f) % 360f;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** This stand-in never opens an info window, so there is none to close. */
    public void hideInfoWindow() {
    }
}
