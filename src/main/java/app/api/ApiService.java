/*
 * Declares the server endpoints as a Retrofit interface: each method pairs a relative path with a
 * Call whose type argument is the model the response is parsed into. Most methods POST a prebuilt
 * RequestBody and declare a JSON Content-Type header. Two post a map that the Gson converter
 * serializes. Three send multipart forms made of one file part and a map of text parts. Three GET
 * map-service queries and return raw bodies. Nothing is sent until a Retrofit instance creates the
 * interface and a caller executes or enqueues the returned Call, which resolves the path against
 * that instance's base URL.
 */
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

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * Holds all APIs required for this project
 */
public interface ApiService {

    /**
     * A GET with no parameters and no body, so Retrofit adds the declared Content-Type as an
     * ordinary request header.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @GET("country_list")
    Call<CountriesResponse> getCountryList();

    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("typelist_selectedcountrycity")
    Call<TypesResponse> getTypesForSelectedCountryCity(@Body RequestBody requestParams);

    /**
     * Shares VerificationResponse with verification and getOtp, so all three are parsed into the
     * same model.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("check_user_registered")
    Call<VerificationResponse> checkUserRegistered(@Body RequestBody requestParams);

    /**
     * Like most POSTs here, the result is only an IsSuccessResponse. A caller reads success from
     * that model, since the HTTP call can succeed even when the server reports failure.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("send_sms_to_emergency_contact")
    Call<IsSuccessResponse> sendSmsToEmergencyContact(@Body RequestBody requestParams);

    /**
     * Same body and response shape as sendSmsToEmergencyContact; only the path differs.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("twilio_voice_call")
    Call<IsSuccessResponse> makeTwilioVoiceCall(@Body RequestBody requestParams);

    /**
     * Parsed into the same VerificationResponse as checkUserRegistered and getOtp.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("verification")
    Call<VerificationResponse> verification(@Body RequestBody requestParams);

    /**
     * Returns the whole list model. The single-contact model, EmergencyContactResponse, comes from
     * the add and update endpoints.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_emergency_contact_list")
    Call<AllEmergencyContactsResponse> getEmergencyContacts(@Body RequestBody requestParams);

    /**
     * Reads into SaveAddressResponse, while its counterpart setHomeAddress returns only
     * IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_home_address")
    Call<SaveAddressResponse> getHomeAddress(@Body RequestBody requestParams);

    /**
     * The token comes back inside GenerateFirebaseTokenResponse; the request is a prebuilt body
     * like the others.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("generate_firebase_access_token")
    Call<GenerateFirebaseTokenResponse> generateFirebaseAccessToken(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse, like the other payment calls selectCard, deleteCard and
     * payStripeIntent.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("pay_tip_payment")
    Call<IsSuccessResponse> payTip(@Body RequestBody requestParams);

    /**
     * Parsed into SettingsDetailsResponse through the Gson converter, since Scalars only handles
     * strings and primitives.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_user_setting_detail")
    Call<SettingsDetailsResponse> getUserSettingDetail(@Body RequestBody requestParams);

    /**
     * A Call runs once. Polling this path means a new call from this method, or clone(), for each
     * request.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("usergettripstatus")
    Call<TripResponse> getTripStatus(@Body RequestBody requestParams);

    /**
     * Returns DocumentResponse, a different type from the Document that uploadUserDocument yields.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getuserdocument")
    Call<DocumentResponse> getUserDocument(@Body RequestBody requestParams);

    /**
     * Parsed into LanguageResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getlanguages")
    Call<LanguageResponse> getLanguages(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("forgotpassword")
    Call<IsSuccessResponse> forgotPassword(@Body RequestBody requestParams);

    /**
     * Parsed into UserDataResponse, the same model registerUser and updateUser return.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("userslogin")
    Call<UserDataResponse> loginUser(@Body RequestBody requestParams);

    /**
     * Third endpoint parsed into VerificationResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_otp")
    Call<VerificationResponse> getOtp(@Body RequestBody requestParams);

    /**
     * Write side of the path pair; getGoogleMapPath reads into TripPathResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("setgooglemappath")
    Call<IsSuccessResponse> setGoogleMapPath(@Body RequestBody requestParams);

    /**
     * Parsed into UpdateDestinationResponse rather than the generic success model.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("usersetdestination")
    Call<UpdateDestinationResponse> setDestination(@Body RequestBody requestParams);

    /**
     * Shares ProviderDetailResponse with getProviderInfo.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getnearbyprovider")
    Call<ProviderDetailResponse> getNearbyProviders(@Body RequestBody requestParams);

    /**
     * This takes a HashMap<String, Object> instead of a prebuilt RequestBody, so it is not built with
     * ApiClient.jsonBody. getStripeAddCardIntent is the only other endpoint of this form.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("send_paystack_required_detail")
    Call<CardsResponse> sendPaystackDetail(@Body HashMap<String, Object> requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("userchangepaymenttype")
    Call<IsSuccessResponse> changePaymentType(@Body RequestBody requestParams);

    /**
     * CardsResponse is also returned by both payment-intent paths and sendPaystackDetail.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("cards")
    Call<CardsResponse> getCards(@Body RequestBody requestParams);

    /**
     * PromoResponse is returned only here; removePromoCode returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("apply_promo_code")
    Call<PromoResponse> applyPromoCode(@Body RequestBody requestParams);

    /**
     * Parsed into CardsResponse, unlike payStripeIntent, which returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_stripe_payment_intent")
    Call<CardsResponse> getStripePaymentIntent(@Body RequestBody requestParams);

    /**
     * Parsed into WalletHistoryResponse; addWalletAmount returns AddWalletResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_wallet_history")
    Call<WalletHistoryResponse> getWalletHistory(@Body RequestBody requestParams);

    /**
     * Returns the single-contact model, the same as updateEmergencyContact.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("add_emergency_contact")
    Call<EmergencyContactResponse> addEmergencyContact(@Body RequestBody requestParams);

    /**
     * Same request and response types as addEmergencyContact.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("update_emergency_contact")
    Call<EmergencyContactResponse> updateEmergencyContact(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse; getReferralCredit reads through the same model.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("apply_referral_code")
    Call<IsSuccessResponse> applyReferralCode(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("card_selection")
    Call<IsSuccessResponse> selectCard(@Body RequestBody requestParams);

    /**
     * Write side of getHomeAddress.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("set_home_address")
    Call<IsSuccessResponse> setHomeAddress(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse, while the card list comes from getCards.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("addcard")
    Call<IsSuccessResponse> addCard(@Body RequestBody requestParams);

    /**
     * Gson writes each map value by its runtime type. An entry whose value is null is left out of
     * the JSON, because default Gson does not serialize nulls.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_stripe_add_card_intent")
    Call<CardsResponse> getStripeAddCardIntent(@Body HashMap<String, Object> requestParams);

    /**
     * Parsed into AddWalletResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("add_wallet_amount")
    Call<AddWalletResponse> addWalletAmount(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("delete_card")
    Call<IsSuccessResponse> deleteCard(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("delete_emergency_contact")
    Call<IsSuccessResponse> deleteEmergencyContact(@Body RequestBody requestParams);

    /**
     * Counterpart of applyPromoCode.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("remove_promo_code")
    Call<IsSuccessResponse> removePromoCode(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("update_password")
    Call<IsSuccessResponse> updatePassword(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("change_user_wallet_status")
    Call<IsSuccessResponse> changeWalletStatus(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("usergiverating")
    Call<IsSuccessResponse> giveRating(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("logout")
    Call<IsSuccessResponse> logout(@Body RequestBody requestParams);

    /**
     * Parsed into CancelTripResponse, not the generic success model.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("canceltrip")
    Call<CancelTripResponse> cancelTrip(@Body RequestBody requestParams);

    /**
     * Past trips come back in TripHistoryResponse. getFutureTrips and getTripDetail each use their
     * own model.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("userhistory")
    Call<TripHistoryResponse> getTripHistory(@Body RequestBody requestParams);

    /**
     * Parsed into SchedulesTripResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getfuturetrip")
    Call<SchedulesTripResponse> getFutureTrips(@Body RequestBody requestParams);

    /**
     * Parsed into TripHistoryDetailResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("usertripdetail")
    Call<TripHistoryDetailResponse> getTripDetail(@Body RequestBody requestParams);

    /**
     * Parsed into ETAResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getfareestimate")
    Call<ETAResponse> getFareEstimate(@Body RequestBody requestParams);

    /**
     * Parsed into CreateTripResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("createtrip")
    Call<CreateTripResponse> createTrip(@Body RequestBody requestParams);

    /**
     * Parsed into InvoiceResponse; submitInvoice returns only IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getuserinvoice")
    Call<InvoiceResponse> getInvoice(@Body RequestBody requestParams);

    /**
     * Same response model as getNearbyProviders.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_provider_info")
    Call<ProviderDetailResponse> getProviderInfo(@Body RequestBody requestParams);

    /**
     * Read side of setGoogleMapPath.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("getgooglemappath")
    Call<TripPathResponse> getGoogleMapPath(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_user_referal_credit")
    Call<IsSuccessResponse> getReferralCredit(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("pay_stripe_intent_payment")
    Call<IsSuccessResponse> payStripeIntent(@Body RequestBody requestParams);

    /**
     * These three multipart endpoints carry no JSON header. The file argument has the type
     * ApiClient.createImagePart returns, and each map value is a RequestBody such as ApiClient.textBody
     * produces.
     */
    @Multipart
    @POST("userupdate")
    Call<UserDataResponse> updateUser(@Part MultipartBody.Part profilePicture,
                                               @PartMap Map<String, RequestBody> requestParams);

    @Multipart
    @POST("userregister")
    Call<UserDataResponse> registerUser(@Part MultipartBody.Part profilePicture,
                                               @PartMap Map<String, RequestBody> requestParams);

    /**
     * Parsed straight into the Document data model, not a response wrapper. The map parameter is
     * named requestParam.
     */
    @Multipart
    @POST("uploaduserdocument")
    Call<Document> uploadUserDocument(@Part MultipartBody.Part document,
                                                    @PartMap Map<String, RequestBody> requestParam);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("updateuserdevicetoken")
    Call<IsSuccessResponse> updateDeviceToken(@Body RequestBody requestParams);

    /**
     * Shares FavouriteDriverResponse with getAllDriverList.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_favourite_driver")
    Call<FavouriteDriverResponse> getFavouriteDriver(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("add_favourite_driver")
    Call<IsSuccessResponse> addFavouriteDriver(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("remove_favourite_driver")
    Call<IsSuccessResponse> removeFavouriteDriver(@Body RequestBody requestParams);

    /**
     * Same response model as getFavouriteDriver.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("get_all_driver_list")
    Call<FavouriteDriverResponse> getAllDriverList(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("user_accept_reject_corporate_request")
    Call<IsSuccessResponse> acceptRejectCorporateRequest(@Body RequestBody requestParams);

    /**
     * Returns IsSuccessResponse.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("user_submit_invoice")
    Call<IsSuccessResponse> submitInvoice(@Body RequestBody requestParams);

    // Map web service endpoints, queried with the given options

    @GET("api/directions/json")
    Call<ResponseBody> getDirections(@QueryMap Map<String, String> options
    );

    /**
     * None of the three map endpoints maps a response model. Each yields the unparsed ResponseBody, and
     * options carry only String values, so a caller formats numbers such as 12.5 into "12.5"
     * before adding them.
     */
    @GET("api/distancematrix/json")
    Call<ResponseBody> getDistanceMatrix(@QueryMap Map<String, String> options
    );

    /**
     * Retrofit throws on a null query map or a null value in it. The caller reads the raw
     * ResponseBody and must close it.
     */
    @GET("api/geocode/json")
    Call<ResponseBody> getGeocode(@QueryMap Map<String, String> options
    );
}
