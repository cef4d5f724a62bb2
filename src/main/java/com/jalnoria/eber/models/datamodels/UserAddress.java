/*
 * Saved home and work places, each held as an address string plus a location list of doubles, and
 * returned inside SaveAddressResponse.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserAddress {

    /**
     * When a key is absent its field stays null, so check each address and location before use.
     */
    @SerializedName("home_address")
    private String homeAddress;

    @SerializedName("home_location")
    private List<Double> homeLocation;

    @SerializedName("work_address")
    private String workAddress;

    @SerializedName("work_location")
    private List<Double> workLocation;

    public String getHomeAddress() {
        return homeAddress;
    }

    public List<Double> getHomeLocation() {
        return homeLocation;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public List<Double> getWorkLocation() {
        return workLocation;
    }
}
