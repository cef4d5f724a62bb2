/*
 * Keeps one shared instance that the screens read and write through plain getters and setters, so
 * a value set on one screen is what the next screen reads. Nothing here derives one field from
 * another: each trimmed text, coordinate and address is stored only as given, so callers set the
 * matching fields together. resetAddress forgets the current ride's ends while the country and the
 * saved home and work places stay. The two clear methods forget one saved place each.
 */
package com.jalnoria.eber.models.singleton;

import com.google.android.gms.maps.model.LatLng;

/**
 * The addresses of the ride being requested (pickup, destination, country) and the rider's saved
 * home and work addresses.
 */
public class AddressUtils {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AddressUtils instance;
    /**
     * Address strings start as an empty string rather than null, so reading one before any set
     * gives an empty string; a null passed to a setter still replaces it.
     */
    private String pickupAddress = "";
    private String trimedPickupAddress = "";
    private LatLng pickupLatLng;
    private String destinationAddress = "";
    private String trimedDestinationAddress = "";
    private LatLng destinationLatLng;
    /**
     * Unlike the address texts, the country code and country name start null, and no reset or
     * clear method touches them.
     */
    private String countryCode;
    private String currentCountry;
    private String homeAddress = "";
    private String trimmedHomeAddress = "";
    /**
     * Coordinates start at 0.0 and go back to 0.0 when cleared, so an empty homeAddress, not the
     * coordinates, tells a cleared home apart from one saved at 0.0, 0.0.
     */
    private double homeLatitude;
    private double homeLongitude;
    private String workAddress = "";
    private String trimmedWorkAddress = "";
    private double workLatitude;
    private double workLongitude;

    private AddressUtils() {
    }

    /**
     * synchronized so that two threads calling this first at the same time still get one instance
     * rather than two.
     */
    public static synchronized AddressUtils getInstance() {
        if (instance == null) {
            instance = new AddressUtils();
        }
        return instance;
    }

    /** Forgets the pickup and the destination of the ride being requested. */
    public void resetAddress() {
        // Text, trimmed text and position of each end are cleared together, so none of them is
        // left describing the previous ride.
        pickupAddress = "";
        trimedPickupAddress = "";
        pickupLatLng = null;
        destinationAddress = "";
        trimedDestinationAddress = "";
        destinationLatLng = null;
    }

    /**
     * Resets the four home fields to their starting values; work, country and the current ride are
     * left as they are.
     */
    public void clearHomeAddress() {
        homeAddress = "";
        trimmedHomeAddress = "";
        homeLatitude = 0.0;
        homeLongitude = 0.0;
    }

    /**
     * Same as clearHomeAddress, for the four work fields only.
     */
    public void clearWorkAddress() {
        workAddress = "";
        trimmedWorkAddress = "";
        workLatitude = 0.0;
        workLongitude = 0.0;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getTrimedPickupAddress() {
        return trimedPickupAddress;
    }

    public void setTrimedPickupAddress(String trimedPickupAddress) {
        this.trimedPickupAddress = trimedPickupAddress;
    }

    public LatLng getPickupLatLng() {
        return pickupLatLng;
    }

    public void setPickupLatLng(LatLng pickupLatLng) {
        this.pickupLatLng = pickupLatLng;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getTrimedDestinationAddress() {
        return trimedDestinationAddress;
    }

    public void setTrimedDestinationAddress(String trimedDestinationAddress) {
        this.trimedDestinationAddress = trimedDestinationAddress;
    }

    public LatLng getDestinationLatLng() {
        return destinationLatLng;
    }

    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrentCountry() {
        return currentCountry;
    }

    public void setCurrentCountry(String currentCountry) {
        this.currentCountry = currentCountry;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getTrimmedHomeAddress() {
        return trimmedHomeAddress;
    }

    public void setTrimmedHomeAddress(String trimmedHomeAddress) {
        this.trimmedHomeAddress = trimmedHomeAddress;
    }

    public double getHomeLatitude() {
        return homeLatitude;
    }

    public void setHomeLatitude(double homeLatitude) {
        this.homeLatitude = homeLatitude;
    }

    public double getHomeLongitude() {
        return homeLongitude;
    }

    public void setHomeLongitude(double homeLongitude) {
        this.homeLongitude = homeLongitude;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }

    public String getTrimmedWorkAddress() {
        return trimmedWorkAddress;
    }

    public void setTrimmedWorkAddress(String trimmedWorkAddress) {
        this.trimmedWorkAddress = trimmedWorkAddress;
    }

    public double getWorkLatitude() {
        return workLatitude;
    }

    public void setWorkLatitude(double workLatitude) {
        this.workLatitude = workLatitude;
    }

    public double getWorkLongitude() {
        return workLongitude;
    }

    public void setWorkLongitude(double workLongitude) {
        this.workLongitude = workLongitude;
    }
}
