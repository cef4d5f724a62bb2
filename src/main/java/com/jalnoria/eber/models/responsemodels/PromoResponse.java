/*
 * Adds a promo id string to the common success, message and error_code.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class PromoResponse extends IsSuccessResponse {

    @SerializedName("promo_id")
    private String promoId;

    public String getPromoId() {
        return promoId;
    }
}
