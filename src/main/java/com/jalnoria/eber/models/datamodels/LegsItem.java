/*
 * One route leg, in the chain RoutesItem, LegsItem, StepsItem, Polyline.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LegsItem {

    @SerializedName("steps")
    private List<StepsItem> steps;

    public List<StepsItem> getSteps() {
        return steps;
    }
}
