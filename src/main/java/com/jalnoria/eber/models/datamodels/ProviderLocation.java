/*
 * Pairs a provider id with a location list and a bearing. It has the same shape as Provider's
 * location fields, without the profile data.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProviderLocation {

    @SerializedName("provider_id")
    private String providerId;

    @SerializedName("location")
    private List<Double> location;

    @SerializedName("bearing")
    private double bearing;

    public String getProviderId() {
        return providerId;
    }

    public List<Double> getLocation() {
        return location;
    }

    public double getBearing() {
        return bearing;
    }
}
