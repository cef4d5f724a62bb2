/*
 * One rental package from CityType's rental_types list, holding its id, display name and base
 * price. All three are read-only after Gson fills them.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class CityTypeRental {

    @SerializedName("id")
    private String id;

    @SerializedName("typename")
    private String typename;

    @SerializedName("base_price")
    private double basePrice;

    public String getId() {
        return id;
    }

    public String getTypename() {
        return typename;
    }

    public double getBasePrice() {
        return basePrice;
    }
}
