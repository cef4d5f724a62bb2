/*
 * Holds a city's settings as Gson reads them from the JSON keys named by @SerializedName. Fields
 * are set only by parsing and are read through getters.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class CityDetail {

    @SerializedName("unit")
    private int unit;

    @SerializedName("timezone")
    private String timezone;

    /**
     * The promo and card settings are ints rather than booleans and read 0 when their key is
     * missing. Only the fixed-fare field is a boolean.
     */
    @SerializedName("is_promo_apply_for_cash")
    private int isPromoApplyForCash;

    @SerializedName("is_promo_apply_for_card")
    private int isPromoApplyForCard;

    @SerializedName("is_payment_mode_card")
    private int isPaymentModeCard;

    @SerializedName("is_ask_user_for_fixed_fare")
    private boolean isAskUserForFixedFare;

    public int getUnit() {
        return unit;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getIsPromoApplyForCash() {
        return isPromoApplyForCash;
    }

    public int getIsPromoApplyForCard() {
        return isPromoApplyForCard;
    }

    public int getIsPaymentModeCard() {
        return isPaymentModeCard;
    }

    public boolean isAskUserForFixedFare() {
        return isAskUserForFixedFare;
    }
}
