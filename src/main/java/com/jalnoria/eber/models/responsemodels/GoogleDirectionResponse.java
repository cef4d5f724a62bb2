/*
 * Top level of a directions reply. Unlike the other responses it does not extend
 * IsSuccessResponse; it reports a status string and a list of RoutesItem.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.RoutesItem;

import java.util.List;

public class GoogleDirectionResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("routes")
    private List<RoutesItem> routes;

    public String getStatus() {
        return status;
    }

    public List<RoutesItem> getRoutes() {
        return routes;
    }
}
