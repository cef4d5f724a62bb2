// Stand-in for the Google Maps SDK's CameraUpdate: a camera position, or bounds to fit into the map view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, on a map shown in view with the map padding l, t, r, b. */
    CameraPosition apply(CameraPosition current, View view, int[] mapPadding) {
        if (position != null) {
            return position;
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("The map view has no size yet: bounds cannot be fitted into it.");
        }
        // Web Mercator: the camera goes to the centre of the bounds.
        double south = mercatorY(bounds.southwest.latitude), north = mercatorY(bounds.northeast.latitude);
        double width = view.getWidth() - mapPadding[0] - mapPadding[2] - 2 * padding;
        double height = view.getHeight() - mapPadding[1] - mapPadding[3] - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("The map view leaves no room for the bounds inside its padding.");
        }
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition.Builder().target(center).build();
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
