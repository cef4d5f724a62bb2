/*
 * Holds a corporate account's id, name, phone and int status, as parsed by Gson.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class CorporateDetail {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("status")
    private int status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    /**
     * status is the only field with a setter, so it can change locally after parsing.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
