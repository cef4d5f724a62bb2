/*
 * Holds a provider's profile as parsed by Gson. It covers the id, names, picture, vehicle model
 * and number, rating, phone with its country code, a location and a bearing. Every field is
 * read-only after parsing.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Provider {

    @SerializedName("id")
    private String id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * The picture is kept as the string from JSON; nothing here loads or checks it.
     */
    @SerializedName("picture")
    private String picture;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("rate")
    private double rate;

    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    /**
     * The location is a list of doubles whose order and length are whatever the JSON sends. It is
     * null when the key is missing, so check it before indexing.
     */
    @SerializedName("provider_location")
    private List<Double> providerLocation;

    @SerializedName("bearing")
    private double bearing;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPicture() {
        return picture;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public double getRate() {
        return rate;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public List<Double> getProviderLocation() {
        return providerLocation;
    }

    public double getBearing() {
        return bearing;
    }
}
