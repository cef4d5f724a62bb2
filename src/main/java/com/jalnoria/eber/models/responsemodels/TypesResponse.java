/*
 * Reply listing a city's vehicle types: the CityDetail, a list of CityType entries, the currency
 * code, the server time and a corporate-request flag, besides the common fields.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.CityDetail;
import com.jalnoria.eber.models.datamodels.CityType;

import java.util.List;

public class TypesResponse extends IsSuccessResponse {

    @SerializedName("city_detail")
    private CityDetail cityDetail;

    @SerializedName("city_types")
    private List<CityType> cityTypes;

    @SerializedName("currency_code")
    private String currencyCode;

    /**
     * serverTime is not parsed into a date here; callers get the string as sent.
     */
    @SerializedName("server_time")
    private String serverTime;

    @SerializedName("is_corporate_request")
    private boolean isCorporateRequest;

    public CityDetail getCityDetail() {
        return cityDetail;
    }

    public List<CityType> getCityTypes() {
        return cityTypes;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getServerTime() {
        return serverTime;
    }

    public boolean isCorporateRequest() {
        return isCorporateRequest;
    }
}
