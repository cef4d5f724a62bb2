/*
 * Reply to a card or payment call. On top of success, message and error_code it carries an int
 * payment status and two error strings. It also carries extra strings: a required parameter name,
 * a reference, an HTML form, a payment method and a client secret.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class CardsResponse extends IsSuccessResponse {

    @SerializedName("payment_status")
    private int paymentStatus;

    /**
     * error and errorMessage come from separate keys, and either one can be null on its own.
     */
    @SerializedName("error")
    private String error;

    @SerializedName("error_message")
    private String errorMessage;

    @SerializedName("required_param")
    private String requiredParam;

    @SerializedName("reference")
    private String reference;

    @SerializedName("html_form")
    private String htmlForm;

    @SerializedName("payment_method")
    private String paymentMethod;

    /**
     * The client secret is held as a plain string and returned as is.
     */
    @SerializedName("client_secret")
    private String clientSecret;

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRequiredParam() {
        return requiredParam;
    }

    public String getReference() {
        return reference;
    }

    public String getHtmlForm() {
        return htmlForm;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
