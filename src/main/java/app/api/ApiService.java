package app.api;

import com.jalnoria.eber.models.datamodels.Document;
import com.jalnoria.eber.models.responsemodels.AddWalletResponse;
import com.jalnoria.eber.models.responsemodels.AllEmergencyContactsResponse;
import com.jalnoria.eber.models.responsemodels.CancelTripResponse;
import com.jalnoria.eber.models.responsemodels.CardsResponse;
import com.jalnoria.eber.models.responsemodels.CountriesResponse;
import com.jalnoria.eber.models.responsemodels.CreateTripResponse;
import com.jalnoria.eber.models.responsemodels.DocumentResponse;
import com.jalnoria.eber.models.responsemodels.ETAResponse;
import com.jalnoria.eber.models.responsemodels.EmergencyContactResponse;
import com.jalnoria.eber.models.responsemodels.FavouriteDriverResponse;
import com.jalnoria.eber.models.responsemodels.GenerateFirebaseTokenResponse;
import com.jalnoria.eber.models.responsemodels.InvoiceResponse;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;
import com.jalnoria.eber.models.responsemodels.LanguageResponse;
import com.jalnoria.eber.models.responsemodels.PromoResponse;
import com.jalnoria.eber.models.responsemodels.ProviderDetailResponse;
import com.jalnoria.eber.models.responsemodels.SaveAddressResponse;
import com.jalnoria.eber.models.responsemodels.SchedulesTripResponse;
import com.jalnoria.eber.models.responsemodels.SettingsDetailsResponse;
import com.jalnoria.eber.models.responsemodels.TripHistoryDetailResponse;
import com.jalnoria.eber.models.responsemodels.TripHistoryResponse;
import com.jalnoria.eber.models.responsemodels.TripPathResponse;
import com.jalnoria.eber.models.responsemodels.TripResponse;
import com.jalnoria.eber.models.responsemodels.TypesResponse;
import com.jalnoria.eber.models.responsemodels.UpdateDestinationResponse;
import com.jalnoria.eber.models.responsemodels.UserDataResponse;
import com.jalnoria.eber.models.responsemodels.VerificationResponse;
import com.jalnoria.eber.models.responsemodels.WalletHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import lq.c0_2;
import lq.e0_2;
import lq.y_2;

import lv.a_2;
import lv.f_2;
import lv.k_2;
import lv.l_2;
import lv.o_2;
import lv.q_2;
import lv.r_2;
import lv.u_2;

/**
 * Holds all APIs required for this project
 */
public interface ApiService {

    /**
     * Each JSON endpoint declares its own copy of this header literal. Changing it means editing
     * every method that carries it, and a new endpoint has to repeat it.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @f_2("country_list")
    iv.b_2<CountriesResponse> getCountryList();

    /**
     * Path strings are the endpoint names sent to the server and must match it character for
     * character. Only the path is sent, so a method can be renamed freely.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("typelist_selectedcountrycity")
    iv.b_2<TypesResponse> getTypesForSelectedCountryCity(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("check_user_registered")
    iv.b_2<VerificationResponse> checkUserRegistered(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("send_sms_to_emergency_contact")
    iv.b_2<IsSuccessResponse> sendSmsToEmergencyContact(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("twilio_voice_call")
    iv.b_2<IsSuccessResponse> makeTwilioVoiceCall(@a_2 c0_2 requestParams);

    /**
     * verification, checkUserRegistered and getOtp all return VerificationResponse, so a change to
     * that model affects all three calls.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("verification")
    iv.b_2<VerificationResponse> verification(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_emergency_contact_list")
    iv.b_2<AllEmergencyContactsResponse> getEmergencyContacts(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_home_address")
    iv.b_2<SaveAddressResponse> getHomeAddress(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("generate_firebase_access_token")
    iv.b_2<GenerateFirebaseTokenResponse> generateFirebaseAccessToken(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("pay_tip_payment")
    iv.b_2<IsSuccessResponse> payTip(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_user_setting_detail")
    iv.b_2<SettingsDetailsResponse> getUserSettingDetail(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("usergettripstatus")
    iv.b_2<TripResponse> getTripStatus(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getuserdocument")
    iv.b_2<DocumentResponse> getUserDocument(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getlanguages")
    iv.b_2<LanguageResponse> getLanguages(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("forgotpassword")
    iv.b_2<IsSuccessResponse> forgotPassword(@a_2 c0_2 requestParams);

    /**
     * loginUser, updateUser and registerUser share UserDataResponse. A field added for one of them
     * appears in the other two as well.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("userslogin")
    iv.b_2<UserDataResponse> loginUser(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_otp")
    iv.b_2<VerificationResponse> getOtp(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("setgooglemappath")
    iv.b_2<IsSuccessResponse> setGoogleMapPath(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("usersetdestination")
    iv.b_2<UpdateDestinationResponse> setDestination(@a_2 c0_2 requestParams);

    /**
     * getNearbyProviders and getProviderInfo both return ProviderDetailResponse, so the model has
     * to fit both replies.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getnearbyprovider")
    iv.b_2<ProviderDetailResponse> getNearbyProviders(@a_2 c0_2 requestParams);

    /**
     * This takes a HashMap<String, Object> instead of a prebuilt c0_2, so it is not built with
     * ApiClient.jsonBody. getStripeAddCardIntent is the only other endpoint of this form.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("send_paystack_required_detail")
    iv.b_2<CardsResponse> sendPaystackDetail(@a_2 HashMap<String, Object> requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("userchangepaymenttype")
    iv.b_2<IsSuccessResponse> changePaymentType(@a_2 c0_2 requestParams);

    /**
     * getCards, getStripePaymentIntent, sendPaystackDetail and getStripeAddCardIntent all return
     * CardsResponse. A change to that model touches all four.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("cards")
    iv.b_2<CardsResponse> getCards(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("apply_promo_code")
    iv.b_2<PromoResponse> applyPromoCode(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_stripe_payment_intent")
    iv.b_2<CardsResponse> getStripePaymentIntent(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_wallet_history")
    iv.b_2<WalletHistoryResponse> getWalletHistory(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("add_emergency_contact")
    iv.b_2<EmergencyContactResponse> addEmergencyContact(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("update_emergency_contact")
    iv.b_2<EmergencyContactResponse> updateEmergencyContact(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("apply_referral_code")
    iv.b_2<IsSuccessResponse> applyReferralCode(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("card_selection")
    iv.b_2<IsSuccessResponse> selectCard(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("set_home_address")
    iv.b_2<IsSuccessResponse> setHomeAddress(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("addcard")
    iv.b_2<IsSuccessResponse> addCard(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_stripe_add_card_intent")
    iv.b_2<CardsResponse> getStripeAddCardIntent(@a_2 HashMap<String, Object> requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("add_wallet_amount")
    iv.b_2<AddWalletResponse> addWalletAmount(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("delete_card")
    iv.b_2<IsSuccessResponse> deleteCard(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("delete_emergency_contact")
    iv.b_2<IsSuccessResponse> deleteEmergencyContact(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("remove_promo_code")
    iv.b_2<IsSuccessResponse> removePromoCode(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("update_password")
    iv.b_2<IsSuccessResponse> updatePassword(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("change_user_wallet_status")
    iv.b_2<IsSuccessResponse> changeWalletStatus(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("usergiverating")
    iv.b_2<IsSuccessResponse> giveRating(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("logout")
    iv.b_2<IsSuccessResponse> logout(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("canceltrip")
    iv.b_2<CancelTripResponse> cancelTrip(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("userhistory")
    iv.b_2<TripHistoryResponse> getTripHistory(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getfuturetrip")
    iv.b_2<SchedulesTripResponse> getFutureTrips(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("usertripdetail")
    iv.b_2<TripHistoryDetailResponse> getTripDetail(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getfareestimate")
    iv.b_2<ETAResponse> getFareEstimate(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("createtrip")
    iv.b_2<CreateTripResponse> createTrip(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getuserinvoice")
    iv.b_2<InvoiceResponse> getInvoice(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_provider_info")
    iv.b_2<ProviderDetailResponse> getProviderInfo(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("getgooglemappath")
    iv.b_2<TripPathResponse> getGoogleMapPath(@a_2 c0_2 requestParams);

    /**
     * The path is spelled "referal" and must stay as written, since the path is what is sent. The
     * method name spells it differently and is free to change.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_user_referal_credit")
    iv.b_2<IsSuccessResponse> getReferralCredit(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("pay_stripe_intent_payment")
    iv.b_2<IsSuccessResponse> payStripeIntent(@a_2 c0_2 requestParams);

    /**
     * These three multipart endpoints carry no JSON header. The file argument has the type
     * ApiClient.createImagePart returns, and each map value is a c0_2 such as ApiClient.textBody
     * produces.
     */
    @l_2
    @o_2("userupdate")
    iv.b_2<UserDataResponse> updateUser(@q_2 y_2.c_2 profilePicture,
                                               @r_2 Map<String, c0_2> requestParams);

    @l_2
    @o_2("userregister")
    iv.b_2<UserDataResponse> registerUser(@q_2 y_2.c_2 profilePicture,
                                               @r_2 Map<String, c0_2> requestParams);

    /**
     * This returns the Document data model directly, not a type from the responsemodels package
     * like the other endpoints.
     */
    @l_2
    @o_2("uploaduserdocument")
    iv.b_2<Document> uploadUserDocument(@q_2 y_2.c_2 document,
                                                    @r_2 Map<String, c0_2> requestParam);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("updateuserdevicetoken")
    iv.b_2<IsSuccessResponse> updateDeviceToken(@a_2 c0_2 requestParams);

    /**
     * getFavouriteDriver and getAllDriverList share FavouriteDriverResponse, so both replies must
     * fit the same model.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_favourite_driver")
    iv.b_2<FavouriteDriverResponse> getFavouriteDriver(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("add_favourite_driver")
    iv.b_2<IsSuccessResponse> addFavouriteDriver(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("remove_favourite_driver")
    iv.b_2<IsSuccessResponse> removeFavouriteDriver(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("get_all_driver_list")
    iv.b_2<FavouriteDriverResponse> getAllDriverList(@a_2 c0_2 requestParams);

    /**
     * This reuses IsSuccessResponse, so the reply exposes only what that shared model holds. The
     * same applies to every endpoint returning it.
     */
    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("user_accept_reject_corporate_request")
    iv.b_2<IsSuccessResponse> acceptRejectCorporateRequest(@a_2 c0_2 requestParams);

    @k_2("Content-Type:application/json;charset=UTF-8")
    @o_2("user_submit_invoice")
    iv.b_2<IsSuccessResponse> submitInvoice(@a_2 c0_2 requestParams);

    // Map web service endpoints, queried with the given options

    @f_2("api/directions/json")
    iv.b_2<e0_2> getDirections(@u_2 Map<String, String> options
    );

    /**
     * None of the three map endpoints maps a response model. Each yields the raw e0_2 body, and
     * options carry only String values, so a caller formats numbers such as 12.5 into "12.5"
     * before adding them.
     */
    @f_2("api/distancematrix/json")
    iv.b_2<e0_2> getDistanceMatrix(@u_2 Map<String, String> options
    );

    @f_2("api/geocode/json")
    iv.b_2<e0_2> getGeocode(@u_2 Map<String, String> options
    );
}
