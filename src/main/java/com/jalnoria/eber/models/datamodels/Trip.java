/*
 * Holds one trip's state as Gson parses it. It covers ids, provider progress flags, end and
 * cancellation flags, pickup and drop-off addresses with coordinate lists, and payment and promo
 * details. It also holds fixed-fare and trip-type settings and the running totals with currency
 * and unit. Only promoId can change after parsing; everything else is read through getters.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Trip {

    @SerializedName("id")
    private String id;

    /**
     * uniqueId is an int kept apart from the string id; both come straight from the JSON.
     */
    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("provider_id")
    private String providerId;

    /**
     * These status fields are ints, not booleans, so callers compare them to numbers; a missing
     * key reads as 0.
     */
    @SerializedName("is_provider_accepted")
    private int isProviderAccepted;

    @SerializedName("is_provider_status")
    private int isProviderStatus;

    @SerializedName("is_provider_rated")
    private int isProviderRated;

    @SerializedName("is_trip_end")
    private int isTripEnd;

    @SerializedName("is_trip_cancelled_by_user")
    private int isTripCancelledByUser;

    @SerializedName("is_cancellation_fee")
    private int isCancellationFee;

    @SerializedName("source_address")
    private String sourceAddress;

    @SerializedName("destination_address")
    private String destinationAddress;

    /**
     * Coordinates arrive as lists of doubles in the order the JSON gives. Each list is null when
     * its key is absent.
     */
    @SerializedName("source_location")
    private List<Double> sourceLocation;

    @SerializedName("destination_location")
    private List<Double> destinationLocation;

    /**
     * Payment mode and gateway type are bare ints that this class does not interpret.
     */
    @SerializedName("payment_mode")
    private int paymentMode;

    @SerializedName("payment_gateway_type")
    private int paymentGatewayType;

    @SerializedName("is_promo_used")
    private int isPromoUsed;

    /**
     * setPromoId is the only setter in Trip, so promoId can be replaced after parsing while every
     * other field stays as received.
     */
    @SerializedName("promo_id")
    private String promoId;

    @SerializedName("is_fixed_fare")
    private boolean isFixedFare;

    @SerializedName("trip_type")
    private int tripType;

    /**
     * totalTime and totalDistance are doubles, while totalWaitTime is an int and so has no
     * fractional part.
     */
    @SerializedName("total_time")
    private double totalTime;

    @SerializedName("total_distance")
    private double totalDistance;

    @SerializedName("total_wait_time")
    private int totalWaitTime;

    @SerializedName("currency_code")
    private String currencyCode;

    /**
     * unit is an int like CityDetail's unit, and its values are not interpreted here.
     */
    @SerializedName("unit")
    private int unit;

    public String getId() {
        return id;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public String getProviderId() {
        return providerId;
    }

    public int getIsProviderAccepted() {
        return isProviderAccepted;
    }

    public int getIsProviderStatus() {
        return isProviderStatus;
    }

    public int getIsProviderRated() {
        return isProviderRated;
    }

    public int getIsTripEnd() {
        return isTripEnd;
    }

    public int getIsTripCancelledByUser() {
        return isTripCancelledByUser;
    }

    public int getIsCancellationFee() {
        return isCancellationFee;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public List<Double> getSourceLocation() {
        return sourceLocation;
    }

    public List<Double> getDestinationLocation() {
        return destinationLocation;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getPaymentGatewayType() {
        return paymentGatewayType;
    }

    public int getIsPromoUsed() {
        return isPromoUsed;
    }

    public String getPromoId() {
        return promoId;
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }

    public boolean isFixedFare() {
        return isFixedFare;
    }

    public int getTripType() {
        return tripType;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public int getTotalWaitTime() {
        return totalWaitTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getUnit() {
        return unit;
    }
}
