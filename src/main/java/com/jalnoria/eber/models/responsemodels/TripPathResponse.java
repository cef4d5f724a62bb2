/*
 * Wraps a TripLocation read from the triplocation key, alongside the common success, message and
 * error_code.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.TripLocation;

public class TripPathResponse extends IsSuccessResponse {

    @SerializedName("triplocation")
    private TripLocation triplocation;

    public TripLocation getTriplocation() {
        return triplocation;
    }
}
