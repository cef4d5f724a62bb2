/*
 * Holds a live trip update: whether the trip changed, the running distance and time, and the
 * provider's location list and bearing.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripDetailOnSocket {

    @SerializedName("is_trip_updated")
    private boolean isTripUpdated;

    @SerializedName("total_distance")
    private double totalDistance;

    @SerializedName("total_time")
    private double totalTime;

    /**
     * providerLocations is a flat list of doubles, not a list of points.
     */
    @SerializedName("provider_locations")
    private List<Double> providerLocations;

    /**
     * Here the bearing is a float, while Provider and ProviderLocation keep it as a double.
     */
    @SerializedName("bearing")
    private float bearing;

    public boolean isTripUpdated() {
        return isTripUpdated;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public List<Double> getProviderLocations() {
        return providerLocations;
    }

    public float getBearing() {
        return bearing;
    }
}
