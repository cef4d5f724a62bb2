/*
 * Adds the new trip's id string to the common success, message and error_code.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class CreateTripResponse extends IsSuccessResponse {

    @SerializedName("trip_id")
    private String tripId;

    public String getTripId() {
        return tripId;
    }
}
