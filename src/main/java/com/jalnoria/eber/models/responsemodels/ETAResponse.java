/*
 * Fare estimate reply: the estimated fare, distance and time as doubles and an int trip type,
 * alongside success, message and error_code. The units are not stated here.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class ETAResponse extends IsSuccessResponse {

    @SerializedName("estimated_fare")
    private double estimatedFare;

    @SerializedName("distance")
    private double distance;

    @SerializedName("time")
    private double time;

    @SerializedName("trip_type")
    private int tripType;

    public double getEstimatedFare() {
        return estimatedFare;
    }

    public double getDistance() {
        return distance;
    }

    public double getTime() {
        return time;
    }

    public int getTripType() {
        return tripType;
    }
}
