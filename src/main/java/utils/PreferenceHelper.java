/*
 * One SharedPreferences file, private to the app, backs a single lazily made instance; every
 * getter reads its key with a fixed default, and every put writes one key through its own editor.
 * Writes use apply, so a get right after a put already sees the new value while the disk write
 * finishes in the background. clearSession drops only the sign-in and trip keys, so the payment,
 * promo, map and sound settings outlive a sign-out.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rider's session and the settings a sign-in stores, kept in SharedPreferences.
 */
public class PreferenceHelper {

    /**
     * The file name and the key strings below are what is stored on the device; changing one makes
     * values saved under the old name unreadable to this class.
     */
    private static final String PREF_NAME = "user_prefs";
    private static final String USER_ID = "user_id";
    private static final String SESSION_TOKEN = "session_token";
    private static final String TRIP_ID = "trip_id";
    private static final String STRIPE_PUBLISHABLE_KEY = "stripe_publishable_key";
    private static final String GOOGLE_SERVER_KEY = "google_server_key";
    /**
     * Each key keeps one type: the payment and promo keys are read with getInt, and
     * SharedPreferences throws ClassCastException if a key holds a value of another type.
     */
    private static final String PAYMENT_CARD_AVAILABLE = "payment_card_available";
    private static final String PAYMENT_CASH_AVAILABLE = "payment_cash_available";
    private static final String IS_PROMO_APPLY_FOR_CARD = "is_promo_apply_for_card";
    private static final String IS_PROMO_APPLY_FOR_CASH = "is_promo_apply_for_cash";
    private static final String SCHEDULED_MINUTES = "scheduled_minutes";
    private static final String IS_SHOW_ETA = "is_show_eta";
    private static final String IS_PATH_DRAW = "is_path_draw";
    private static final String TWILIO_CALL_MASK_ENABLE = "twilio_call_mask_enable";
    private static final String IS_TRIP_STATUS_SOUND_ON = "is_trip_status_sound_on";
    private static final String IS_DRIVER_ARRIVED_SOUND_ON = "is_driver_arrived_sound_on";
    private static final String IS_FROM_NOTIFICATION = "is_from_notification";

    private static PreferenceHelper instance;
    /**
     * Kept for the instance's life; built from the application context so the singleton holds no
     * activity.
     */
    private final SharedPreferences preferences;

    private PreferenceHelper(Context applicationContext) {
        preferences = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            // The context passed on later calls is ignored once the instance exists.
            instance = new PreferenceHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Forgets who is signed in and the trip they were on; the app settings stay.
     */
    public void clearSession() {
        // One editor removes all three keys, so they disappear together; removing a key that is
        // absent does nothing.
        preferences.edit().remove(USER_ID).remove(SESSION_TOKEN).remove(TRIP_ID).apply();
    }

    public String getUserId() {
        // Returns null, not an empty string, when no user is stored, as after clearSession or on a
        // fresh install.
        return preferences.getString(USER_ID, null);
    }

    public void putUserId(String userId) {
        preferences.edit().putString(USER_ID, userId).apply();
    }

    public String getSessionToken() {
        return preferences.getString(SESSION_TOKEN, null);
    }

    public void putSessionToken(String sessionToken) {
        preferences.edit().putString(SESSION_TOKEN, sessionToken).apply();
    }

    public String getTripId() {
        return preferences.getString(TRIP_ID, null);
    }

    /**
     * Survives restarts until it is replaced or removed by clearSession.
     */
    public void putTripId(String tripId) {
        preferences.edit().putString(TRIP_ID, tripId).apply();
    }

    public String getStripePublishableKey() {
        return preferences.getString(STRIPE_PUBLISHABLE_KEY, null);
    }

    public void putStripePublishableKey(String key) {
        preferences.edit().putString(STRIPE_PUBLISHABLE_KEY, key).apply();
    }

    public String getGoogleServerKey() {
        return preferences.getString(GOOGLE_SERVER_KEY, null);
    }

    public void putGoogleServerKey(String key) {
        preferences.edit().putString(GOOGLE_SERVER_KEY, key).apply();
    }

    /**
     * 1 when the rider may pay by card, 0 when not.
     */
    public int getPaymentCardAvailable() {
        // Reads 0 until a value is stored, so card payment counts as unavailable before any
        // sign-in writes 1.
        return preferences.getInt(PAYMENT_CARD_AVAILABLE, 0);
    }

    public void putPaymentCardAvailable(int available) {
        preferences.edit().putInt(PAYMENT_CARD_AVAILABLE, available).apply();
    }

    /**
     * 1 when the rider may pay cash, 0 when not.
     */
    public int getPaymentCashAvailable() {
        return preferences.getInt(PAYMENT_CASH_AVAILABLE, 0);
    }

    public void putPaymentCashAvailable(int available) {
        preferences.edit().putInt(PAYMENT_CASH_AVAILABLE, available).apply();
    }

    /**
     * 1 when a promo code may be used with card payment, 0 when not.
     */
    public int getIsPromoApplyForCard() {
        return preferences.getInt(IS_PROMO_APPLY_FOR_CARD, 0);
    }

    public void putIsPromoApplyForCard(int apply) {
        preferences.edit().putInt(IS_PROMO_APPLY_FOR_CARD, apply).apply();
    }

    /**
     * 1 when a promo code may be used with cash payment, 0 when not.
     */
    public int getIsPromoApplyForCash() {
        return preferences.getInt(IS_PROMO_APPLY_FOR_CASH, 0);
    }

    public void putIsPromoApplyForCash(int apply) {
        preferences.edit().putInt(IS_PROMO_APPLY_FOR_CASH, apply).apply();
    }

    /**
     * How many minutes from now a scheduled ride may start at the earliest.
     */
    public int getScheduledMinutes() {
        // Reads 0 until a sign-in stores a value, so the earliest start is then now plus 0
        // minutes.
        return preferences.getInt(SCHEDULED_MINUTES, 0);
    }

    public void putScheduledMinutes(int minutes) {
        preferences.edit().putInt(SCHEDULED_MINUTES, minutes).apply();
    }

    public boolean isShowEta() {
        // Reads false when never stored, like the path and call-mask flags below.
        return preferences.getBoolean(IS_SHOW_ETA, false);
    }

    public void putIsShowEta(boolean showEta) {
        preferences.edit().putBoolean(IS_SHOW_ETA, showEta).apply();
    }

    public boolean getIsPathDraw() {
        return preferences.getBoolean(IS_PATH_DRAW, false);
    }

    public void putIsPathDraw(boolean pathDraw) {
        preferences.edit().putBoolean(IS_PATH_DRAW, pathDraw).apply();
    }

    public boolean getTwilioCallMaskEnable() {
        return preferences.getBoolean(TWILIO_CALL_MASK_ENABLE, false);
    }

    public void putTwilioCallMaskEnable(boolean enable) {
        preferences.edit().putBoolean(TWILIO_CALL_MASK_ENABLE, enable).apply();
    }

    public boolean getIsTripStatusSoundOn() {
        // Unlike the other flags, these default to true, so both sounds count as on until false is
        // stored; this class has no setter for either.
        return preferences.getBoolean(IS_TRIP_STATUS_SOUND_ON, true);
    }

    public boolean getIsDriverArrivedSoundOn() {
        return preferences.getBoolean(IS_DRIVER_ARRIVED_SOUND_ON, true);
    }

    public void putIsFromNotification(boolean fromNotification) {
        preferences.edit().putBoolean(IS_FROM_NOTIFICATION, fromNotification).apply();
    }
}
