/*
 * One route in GoogleDirectionResponse; its legs lead down to StepsItem and Polyline.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoutesItem {

    @SerializedName("legs")
    private List<LegsItem> legs;

    public List<LegsItem> getLegs() {
        return legs;
    }
}
