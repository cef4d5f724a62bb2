/*
 * Display data for a vehicle type nested in CityType: its name, its description, two image URL
 * strings and whether it is selected by default.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class TypeDetails {

    @SerializedName("typename")
    private String typename;

    @SerializedName("description")
    private String description;

    @SerializedName("type_image_url")
    private String typeImageUrl;

    @SerializedName("map_pin_image_url")
    private String mapPinImageUrl;

    /**
     * isDefaultSelected is read-only, unlike CityType.isSelected, which callers can set directly.
     */
    @SerializedName("is_default_selected")
    private boolean isDefaultSelected;

    public String getTypename() {
        return typename;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeImageUrl() {
        return typeImageUrl;
    }

    public String getMapPinImageUrl() {
        return mapPinImageUrl;
    }

    public boolean isDefaultSelected() {
        return isDefaultSelected;
    }
}
