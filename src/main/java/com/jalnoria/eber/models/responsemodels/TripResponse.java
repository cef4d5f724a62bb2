/*
 * Trip reply: the Trip itself, its CityDetail, a list of PaymentGateway entries, a map pin image
 * URL string, a waiting-time price and a cancellation fee. These sit on top of success, message
 * and error_code.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.CityDetail;
import com.jalnoria.eber.models.datamodels.PaymentGateway;
import com.jalnoria.eber.models.datamodels.Trip;

import java.util.List;

public class TripResponse extends IsSuccessResponse {

    @SerializedName("trip")
    private Trip trip;

    @SerializedName("city_detail")
    private CityDetail cityDetail;

    /**
     * paymentGateway holds a list even though its key is singular.
     */
    @SerializedName("payment_gateway")
    private List<PaymentGateway> paymentGateway;

    @SerializedName("map_pin_image_url")
    private String mapPinImageUrl;

    @SerializedName("price_for_waiting_time")
    private double priceForWaitingTime;

    /**
     * This cancellation fee is a double kept apart from CityType's cancellation_fee and from
     * Trip's int is_cancellation_fee flag.
     */
    @SerializedName("cancellation_fee")
    private double cancellationFee;

    public Trip getTrip() {
        return trip;
    }

    public CityDetail getCityDetail() {
        return cityDetail;
    }

    public List<PaymentGateway> getPaymentGateway() {
        return paymentGateway;
    }

    public String getMapPinImageUrl() {
        return mapPinImageUrl;
    }

    public double getPriceForWaitingTime() {
        return priceForWaitingTime;
    }

    public double getCancellationFee() {
        return cancellationFee;
    }
}
