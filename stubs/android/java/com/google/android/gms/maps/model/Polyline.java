// Stand-in for the Google Maps SDK's Polyline: a line held in its map's polyline list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> map;
    private final List<LatLng> points;

    /** Called by the stand-in GoogleMap.addPolyline, which passes its polyline list. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        map.add(this);
    }

    /** Not called by the app; lets a run read the drawn path. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
