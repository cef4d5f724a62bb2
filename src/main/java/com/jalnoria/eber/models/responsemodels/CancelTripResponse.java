/*
 * Adds a payment_status int and an error string to the common success, message and error_code of a
 * cancellation reply.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class CancelTripResponse extends IsSuccessResponse {

    @SerializedName("payment_status")
    private int paymentStatus;

    @SerializedName("error")
    private String error;

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public String getError() {
        return error;
    }
}
