// Stand-in for the Google Maps SDK's CameraPosition: the target of the map camera (nothing here
// draws the map, so zoom and bearing are not kept).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    private CameraPosition(LatLng target) {
        this.target = target;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder().target(camera.target);
    }

    public static final class Builder {
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public Builder bearing(float bearing) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target);
        }
    }
}
