// Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker, not kept, as nothing here draws it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
