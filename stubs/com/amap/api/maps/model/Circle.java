// Stand-in for the AMap map SDK's Circle: a circle on an AMap, holding its own state.
package com.amap.api.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by AMap.addCircle; owner is the map's list of circles, which remove() leaves. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.center == null || options.radius < 0) {
            throw new IllegalArgumentException("a circle needs a center and a radius of 0 m or more");
        }
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
