// Stand-in for the AMap map SDK's Marker: a marker on an AMap, holding its own state.
package com.amap.api.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float rotateAngle;

    /** Made by AMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is set in the MarkerOptions");
        }
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        rotateAngle = options.rotateAngle;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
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

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
    }
}
