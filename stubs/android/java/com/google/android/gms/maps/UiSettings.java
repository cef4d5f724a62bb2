// Stand-in for the Google Maps SDK's UiSettings: the map's on-screen controls and gestures, not kept,
// as nothing here draws or moves the map.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
