/*
 * Describes one vehicle type offered in a city, as parsed by Gson. It holds identifiers, a nested
 * TypeDetails for display, fare figures, a surge multiplier, weekly surge windows as SurgeTime
 * entries and rental packages as CityTypeRental entries. isSelected and vehiclePriceType are the
 * only values that code can change after parsing.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CityType {

    @SerializedName("id")
    private String id;

    @SerializedName("cityid")
    private String cityid;

    @SerializedName("countryid")
    private String countryid;

    @SerializedName("type_details")
    private TypeDetails typeDetails;

    /**
     * The fare figures are stored as raw doubles and nothing computes a fare here; a missing key
     * leaves 0.
     */
    @SerializedName("base_price")
    private double basePrice;

    @SerializedName("base_price_distance")
    private double basePriceDistance;

    @SerializedName("price_per_unit_distance")
    private double pricePerUnitDistance;

    @SerializedName("price_for_total_time")
    private double priceForTotalTime;

    @SerializedName("max_space")
    private int maxSpace;

    @SerializedName("tax")
    private double tax;

    @SerializedName("cancellation_fee")
    private double cancellationFee;

    @SerializedName("rich_area_surge_multiplier")
    private double richAreaSurgeMultiplier;

    /**
     * Both lists stay null, not empty, when their key is absent, so callers need a null check
     * before iterating.
     */
    @SerializedName("surge_hours")
    private List<SurgeTime> surgeHours;

    @SerializedName("rental_types")
    private List<CityTypeRental> rentalTypes;

    /**
     * This field has a setter but no getter, and Gson still writes it under vehicle_price_type if
     * the object is serialized again.
     */
    @SerializedName("vehicle_price_type")
    private int vehiclePriceType;

    /**
     * The field is public, so callers can set it directly; it is also read from is_selected when
     * parsed.
     */
    @SerializedName("is_selected")
    public boolean isSelected;

    public String getId() {
        return id;
    }

    public String getCityid() {
        return cityid;
    }

    public String getCountryid() {
        return countryid;
    }

    public TypeDetails getTypeDetails() {
        return typeDetails;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public double getBasePriceDistance() {
        return basePriceDistance;
    }

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public double getPriceForTotalTime() {
        return priceForTotalTime;
    }

    public int getMaxSpace() {
        return maxSpace;
    }

    public double getTax() {
        return tax;
    }

    public double getCancellationFee() {
        return cancellationFee;
    }

    public double getRichAreaSurgeMultiplier() {
        return richAreaSurgeMultiplier;
    }

    public List<SurgeTime> getSurgeHours() {
        return surgeHours;
    }

    public List<CityTypeRental> getRentalTypes() {
        return rentalTypes;
    }

    public void setVehiclePriceType(int vehiclePriceType) {
        this.vehiclePriceType = vehiclePriceType;
    }
}
