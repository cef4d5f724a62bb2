// Stand-in for the Google Maps SDK's Marker: a pin held in its map's marker list until removed;
// nothing here draws it, so only its position and title are kept.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private final String title;

    /** Called by the stand-in GoogleMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** Not called by the app; lets a run read what the marker shows. */
    public String getTitle() {
        return title;
    }

    public void hideInfoWindow() {
        // No info window is ever shown: the app's marker click listener consumes every click.
    }

    public void remove() {
        map.remove(this);
    }

    public void setAnchor(float u, float v) {
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setRotation(float rotation) {
    }
}
