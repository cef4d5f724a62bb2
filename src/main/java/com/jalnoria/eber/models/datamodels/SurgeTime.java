/*
 * Surge schedule for one day number: a boolean on/off flag plus a list of DayTime windows, each
 * with its own multiplier.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SurgeTime {

    @SerializedName("day")
    private int day;

    @SerializedName("is_surge")
    private boolean isSurge;

    @SerializedName("day_time")
    private List<DayTime> dayTime;

    public int getDay() {
        return day;
    }

    public boolean isSurge() {
        return isSurge;
    }

    public List<DayTime> getDayTime() {
        return dayTime;
    }
}
