/*
 * Holds whether surge applies, as an int flag, and the multiplier to use. Both have setters, so a
 * result can be filled in code as well as from JSON.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class SurgeResult {

    @SerializedName("is_surge")
    private int isSurge;

    @SerializedName("surge_multiplier")
    private double surgeMultiplier;

    public int getIsSurge() {
        return isSurge;
    }

    public void setIsSurge(int isSurge) {
        this.isSurge = isSurge;
    }

    public double getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setSurgeMultiplier(double surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }
}
