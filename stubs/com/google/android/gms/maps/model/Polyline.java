// Stand-in for the Google Maps SDK's Polyline: a line drawn on a GoogleMap, holding its own state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> owner;
    private final float width;
    private final int color;
    private List<LatLng> points;
    private boolean removed;

    /** Made by GoogleMap.addPolyline; owner is the map's list of lines, which remove() leaves. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        this.width = options.width;
        this.color = options.color;
        this.points = new ArrayList<>(options.points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.remove(this);
        }
    }
}
