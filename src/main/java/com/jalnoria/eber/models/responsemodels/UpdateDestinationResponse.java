/*
 * Adds the updated destination coordinates as a list of doubles, which is null if the key is
 * absent.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateDestinationResponse extends IsSuccessResponse {

    @SerializedName("destination_location")
    private List<Double> destinationLocation;

    public List<Double> getDestinationLocation() {
        return destinationLocation;
    }
}
