/*
 * Holds one process-wide trip record as plain fields, each read by a getter that returns whatever
 * its setter last stored. No setter checks or converts its value, and no method here clears the
 * record, so every field keeps its last value until something overwrites it. Fields start at
 * Java's defaults (0, false or null), except the language list, which starts empty and is the one
 * object kept for the instance's whole life.
 */
package com.jalnoria.eber.models.singleton;

import com.jalnoria.eber.models.datamodels.CorporateDetail;
import com.jalnoria.eber.models.datamodels.Language;

import java.util.ArrayList;

/**
 * The trip the rider is requesting or on, shared by the screens. Filled from the types, fare,
 * trip-status and provider replies (api.ParseContent) and by the screens themselves.
 */
public class CurrentTrip {

    /**
     * Set once by the first getInstance call; later calls return the same object.
     */
    private static CurrentTrip instance;
    private CorporateDetail corporateDetail;
    /**
     * Never reassigned: setSpeakingLanguages copies into this list, so any adapter or caller
     * holding the reference sees each refill.
     */
    private ArrayList<Language> speakingLanguages = new ArrayList<>();
    /**
     * Like the other int fields here, stored exactly as given; this class gives none of its values
     * a meaning.
     */
    private int vehiclePriceType;
    private String currencyCode;
    /**
     * Kept as a bare int; the class does no unit conversion, so distances read back are in
     * whatever unit the caller stored.
     */
    private int unit;
    /**
     * Server time and city time zone are held as the strings they arrive as; nothing here parses
     * them.
     */
    private String serverTime;
    private String cityTimeZone;
    /**
     * Two separate flags: isAskForFixedRate and isFixedRate are set independently, and neither
     * setter touches the other.
     */
    private boolean isAskForFixedRate;
    private int paymentMode;
    /**
     * The estimate fields are independent of the totals further down; setting one does not update
     * the other.
     */
    private double estimatedFareTotal;
    private double estimatedFareDistance;
    /**
     * An int, unlike the estimated distance; the caller rounds or truncates any fractional time
     * before storing it.
     */
    private int estimatedFareTime;
    private int tripType;
    private String tripNumber;
    /**
     * These status fields are ints rather than booleans, each stored as the caller passes it;
     * reading one before any set returns 0.
     */
    private int isProviderAccepted;
    private int isProviderStatus;
    private int isProviderRated;
    private int isTripEnd;
    private int isTripCanceled;
    private int isPromoUsed;
    private boolean isFixedRate;
    /**
     * Source and destination are text plus separate latitude and longitude doubles, not a LatLng,
     * and are filled independently; an unset coordinate reads 0.0.
     */
    private String srcAddress;
    private double srcLatitude;
    private double srcLongitude;
    private String destAddress;
    private double destLatitude;
    private double destLongitude;
    /**
     * Trip totals; like the estimates, each is set on its own, and nothing here adds or checks
     * them.
     */
    private int totalTime;
    private double totalDistance;
    private int totalWaitTime;
    private double priceForWaitingTime;
    /**
     * Stored as given; the class computes no fee from the times or distances above.
     */
    private double cancellationFee;
    private String driverCarImage;
    /**
     * Provider fields stay null until set and keep the last provider's values until overwritten,
     * since nothing here clears them.
     */
    private String providerId;
    private String providerFirstName;
    private String providerLastName;
    private String providerProfileImage;
    private String providerCarModal;
    private String providerCarNumber;
    /**
     * The rating is kept as a String, so any number formatting or parsing happens outside this
     * class.
     */
    private String rating;
    private String providerPhone;
    /**
     * Kept apart from providerPhone; joining the two into a dialable number is left to the caller.
     */
    private String phoneCountryCode;

    private CurrentTrip() {
    }

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CurrentTrip getInstance() {
        if (instance == null) {
            instance = new CurrentTrip();
        }
        return instance;
    }

    public CorporateDetail getCorporateDetail() {
        return corporateDetail;
    }

    public void setCorporateDetail(CorporateDetail corporateDetail) {
        this.corporateDetail = corporateDetail;
    }

    /**
     * Returns the live list, not a copy: changes made through it change the shared record.
     */
    public ArrayList<Language> getSpeakingLanguages() {
        return speakingLanguages;
    }

    /** Refills the one list, which the language filter's adapter holds. */
    public void setSpeakingLanguages(ArrayList<Language> speakingLanguages) {
        // The argument must be a different list from the one getSpeakingLanguages returns, because
        // this clear would empty it too and addAll would then copy nothing; a null argument throws
        // from addAll after the clear, leaving the list empty.
        this.speakingLanguages.clear();
        this.speakingLanguages.addAll(speakingLanguages);
    }

    public int getVehiclePriceType() {
        return vehiclePriceType;
    }

    public void setVehiclePriceType(int vehiclePriceType) {
        this.vehiclePriceType = vehiclePriceType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getCityTimeZone() {
        return cityTimeZone;
    }

    public void setCityTimeZone(String cityTimeZone) {
        this.cityTimeZone = cityTimeZone;
    }

    public boolean isAskForFixedRate() {
        return isAskForFixedRate;
    }

    public void setAskForFixedRate(boolean isAskForFixedRate) {
        this.isAskForFixedRate = isAskForFixedRate;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public double getEstimatedFareTotal() {
        return estimatedFareTotal;
    }

    public void setEstimatedFareTotal(double estimatedFareTotal) {
        this.estimatedFareTotal = estimatedFareTotal;
    }

    public double getEstimatedFareDistance() {
        return estimatedFareDistance;
    }

    public void setEstimatedFareDistance(double estimatedFareDistance) {
        this.estimatedFareDistance = estimatedFareDistance;
    }

    public int getEstimatedFareTime() {
        return estimatedFareTime;
    }

    public void setEstimatedFareTime(int estimatedFareTime) {
        this.estimatedFareTime = estimatedFareTime;
    }

    public int getTripType() {
        return tripType;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public void setTripNumber(String tripNumber) {
        this.tripNumber = tripNumber;
    }

    public int getIsProviderAccepted() {
        return isProviderAccepted;
    }

    public void setIsProviderAccepted(int isProviderAccepted) {
        this.isProviderAccepted = isProviderAccepted;
    }

    public int getIsProviderStatus() {
        return isProviderStatus;
    }

    public void setIsProviderStatus(int isProviderStatus) {
        this.isProviderStatus = isProviderStatus;
    }

    public int getIsProviderRated() {
        return isProviderRated;
    }

    public void setIsProviderRated(int isProviderRated) {
        this.isProviderRated = isProviderRated;
    }

    /**
     * isTripEnd and isTripCanceled are separate ints with separate setters, so both can be nonzero
     * at once; the class does not keep them exclusive.
     */
    public int getIsTripEnd() {
        return isTripEnd;
    }

    public void setIsTripEnd(int isTripEnd) {
        this.isTripEnd = isTripEnd;
    }

    public int getIsTripCanceled() {
        return isTripCanceled;
    }

    public void setIsTripCanceled(int isTripCanceled) {
        this.isTripCanceled = isTripCanceled;
    }

    public int getIsPromoUsed() {
        return isPromoUsed;
    }

    public void setIsPromoUsed(int isPromoUsed) {
        this.isPromoUsed = isPromoUsed;
    }

    public boolean isFixedRate() {
        return isFixedRate;
    }

    public void setFixedRate(boolean isFixedRate) {
        this.isFixedRate = isFixedRate;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public void setSrcAddress(String srcAddress) {
        this.srcAddress = srcAddress;
    }

    public double getSrcLatitude() {
        return srcLatitude;
    }

    public void setSrcLatitude(double srcLatitude) {
        this.srcLatitude = srcLatitude;
    }

    public double getSrcLongitude() {
        return srcLongitude;
    }

    public void setSrcLongitude(double srcLongitude) {
        this.srcLongitude = srcLongitude;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public double getDestLatitude() {
        return destLatitude;
    }

    public void setDestLatitude(double destLatitude) {
        this.destLatitude = destLatitude;
    }

    public double getDestLongitude() {
        return destLongitude;
    }

    public void setDestLongitude(double destLongitude) {
        this.destLongitude = destLongitude;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getTotalWaitTime() {
        return totalWaitTime;
    }

    public void setTotalWaitTime(int totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public double getPriceForWaitingTime() {
        return priceForWaitingTime;
    }

    public void setPriceForWaitingTime(double priceForWaitingTime) {
        this.priceForWaitingTime = priceForWaitingTime;
    }

    public double getCancellationFee() {
        return cancellationFee;
    }

    public void setCancellationFee(double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public String getDriverCarImage() {
        return driverCarImage;
    }

    public void setDriverCarImage(String driverCarImage) {
        this.driverCarImage = driverCarImage;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderFirstName() {
        return providerFirstName;
    }

    public void setProviderFirstName(String providerFirstName) {
        this.providerFirstName = providerFirstName;
    }

    public String getProviderLastName() {
        return providerLastName;
    }

    public void setProviderLastName(String providerLastName) {
        this.providerLastName = providerLastName;
    }

    public String getProviderProfileImage() {
        return providerProfileImage;
    }

    public void setProviderProfileImage(String providerProfileImage) {
        this.providerProfileImage = providerProfileImage;
    }

    public String getProviderCarModal() {
        return providerCarModal;
    }

    public void setProviderCarModal(String providerCarModal) {
        this.providerCarModal = providerCarModal;
    }

    public String getProviderCarNumber() {
        return providerCarNumber;
    }

    public void setProviderCarNumber(String providerCarNumber) {
        this.providerCarNumber = providerCarNumber;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getProviderPhone() {
        return providerPhone;
    }

    public void setProviderPhone(String providerPhone) {
        this.providerPhone = providerPhone;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }
}
