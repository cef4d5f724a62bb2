/*
 * Holds a step's points string exactly as parsed; nothing here decodes it.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class Polyline {

    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }
}
