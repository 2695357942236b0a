// Stand-in for the Google Maps SDK's Circle: a circle drawn on a GoogleMap, holding its own state.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private LatLng center;
    private double radius;
    private boolean removed;

    /** Made by GoogleMap.addCircle; owner is the map's list of circles, which remove() leaves. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center is set in the CircleOptions");
        }
        this.owner = owner;
        this.center = options.center;
        setRadius(options.radius);
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    /** Radius in metres; it must not be negative. */
    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
        this.radius = radius;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center must not be null");
        }
        this.center = center;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.remove(this);
        }
    }
}
