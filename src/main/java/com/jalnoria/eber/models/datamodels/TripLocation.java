/*
 * Holds a trip's paths: the pickup-to-destination path as one string, and the start-to-end track
 * as nested lists of doubles.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripLocation {

    /**
     * The string is kept as received; nothing here splits or decodes it.
     */
    @SerializedName("google_pick_up_location_to_destination_location")
    private String googlePickUpLocationToDestinationLocation;

    @SerializedName("start_trip_to_end_trip_locations")
    private List<List<Double>> startTripToEndTripLocations;

    public String getGooglePickUpLocationToDestinationLocation() {
        return googlePickUpLocationToDestinationLocation;
    }

    public List<List<Double>> getStartTripToEndTripLocations() {
        return startTripToEndTripLocations;
    }
}
