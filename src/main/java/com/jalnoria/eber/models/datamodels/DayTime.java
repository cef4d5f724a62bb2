/*
 * One surge window inside a SurgeTime day. The start and end times are kept as the raw strings
 * from JSON, next to that window's multiplier.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class DayTime {

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("multiplier")
    private double multiplier;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public double getMultiplier() {
        return multiplier;
    }
}
