package api;

import android.content.Context;
import android.text.TextUtils;

import com.jalnoria.eber.models.datamodels.CityDetail;
import com.jalnoria.eber.models.datamodels.Provider;
import com.jalnoria.eber.models.datamodels.Trip;
import com.jalnoria.eber.models.responsemodels.CreateTripResponse;
import com.jalnoria.eber.models.responsemodels.ProviderDetailResponse;
import com.jalnoria.eber.models.responsemodels.TripResponse;
import com.jalnoria.eber.models.responsemodels.TypesResponse;
import com.jalnoria.eber.models.singleton.CurrentTrip;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Response;
import utils.Const;
import utils.ErrorLogger;
import utils.PreferenceHelper;
import utils.Utils;

/**
 * Checks the backend's replies, copies what they say about the trip into CurrentTrip and the
 * preferences, reads Google's distance-matrix and geocode replies, and holds the formats the
 * screens show dates, times and distances in.
 */
public class ParseContent {

    private static final String TAG = "ParseContent";
    private static ParseContent instance;

    /**
     * "12 Jun 2025"
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * A Date as its clock time ("5:30 PM", a scheduled ride), a number as a whole count (the
     * minutes a trip has run).
     */
    public final Format timeFormat = new Format() {
        private final SimpleDateFormat clockTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
        private final DecimalFormat wholeNumber = new DecimalFormat("0");

        @Override
        public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos) {
            return value instanceof Number ? wholeNumber.format(value, toAppendTo, pos)
                    : clockTime.format(value, toAppendTo, pos);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return clockTime.parseObject(source, pos);
        }
    };
    /**
     * "12.35"
     */
    public final DecimalFormat distanceFormat = new DecimalFormat("0.00");
    private Context context;

    private ParseContent() {
    }

    public static ParseContent getInstance() {
        if (instance == null) {
            instance = new ParseContent();
        }
        return instance;
    }

    /**
     * The context that error toasts and the preferences use; BaseActivity sets it.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True for a 2xx reply with a body. Anything else hides the progress dialog, shows the HTTP
     * error and is false.
     */
    public boolean isSuccessful(Response<?> response) {
        if (response.isSuccessful() && response.body() != null) {
            return true;
        }
        Utils.hideCustomProgressDialog();
        Utils.showHttpErrorToast(response.code(), context);
        return false;
    }

    /**
     * A city with service: its clock, time zone and fixed-fare question go into CurrentTrip, its
     * promo rules into the preferences.
     */
    public boolean parseVehicleTypes(TypesResponse response) {
        if (!response.isSuccess()) {
            return false;
        }
        CurrentTrip currentTrip = CurrentTrip.getInstance();
        currentTrip.setServerTime(response.getServerTime());
        currentTrip.setCityTimeZone(response.getCityDetail().getTimezone());
        currentTrip.setAskForFixedRate(response.getCityDetail().isAskUserForFixedFare());
        savePromoRules(response.getCityDetail());
        return true;
    }

    /**
     * A new trip: its id is kept as the rider's current trip.
     */
    public boolean parseCreateTrip(CreateTripResponse response) {
        if (!response.isSuccess()) {
            return false;
        }
        PreferenceHelper.getInstance(context).putTripId(response.getTripId());
        return true;
    }

    /**
     * The rider's trip on the server: its id goes into the preferences and its state into
     * CurrentTrip. False when the rider has no trip.
     */
    public boolean parseTripStatus(TripResponse response) {
        if (!response.isSuccess()) {
            return false;
        }
        Trip trip = response.getTrip();
        PreferenceHelper.getInstance(context).putTripId(trip.getId());
        CurrentTrip currentTrip = CurrentTrip.getInstance();
        currentTrip.setTripNumber(String.valueOf(trip.getUniqueId()));
        currentTrip.setProviderId(trip.getProviderId());
        currentTrip.setIsProviderAccepted(trip.getIsProviderAccepted());
        currentTrip.setIsProviderStatus(trip.getIsProviderStatus());
        currentTrip.setIsProviderRated(trip.getIsProviderRated());
        currentTrip.setIsTripEnd(trip.getIsTripEnd());
        currentTrip.setSrcAddress(trip.getSourceAddress());
        currentTrip.setSrcLatitude(latitude(trip.getSourceLocation()));
        currentTrip.setSrcLongitude(longitude(trip.getSourceLocation()));
        currentTrip.setDestAddress(trip.getDestinationAddress());
        currentTrip.setDestLatitude(latitude(trip.getDestinationLocation()));
        currentTrip.setDestLongitude(longitude(trip.getDestinationLocation()));
        currentTrip.setPaymentMode(trip.getPaymentMode());
        currentTrip.setIsPromoUsed(trip.getIsPromoUsed());
        currentTrip.setFixedRate(trip.isFixedFare());
        currentTrip.setTripType(trip.getTripType());
        currentTrip.setTotalTime((int) trip.getTotalTime());
        currentTrip.setTotalDistance(trip.getTotalDistance());
        currentTrip.setTotalWaitTime(trip.getTotalWaitTime());
        currentTrip.setCurrencyCode(trip.getCurrencyCode());
        currentTrip.setUnit(trip.getUnit());
        currentTrip.setDriverCarImage(imageUrl(response.getMapPinImageUrl()));
        currentTrip.setPriceForWaitingTime(response.getPriceForWaitingTime());
        currentTrip.setCancellationFee(response.getCancellationFee());
        if (response.getCityDetail() != null) {
            currentTrip.setCityTimeZone(response.getCityDetail().getTimezone());
            savePromoRules(response.getCityDetail());
        }
        return true;
    }

    /**
     * The trip's driver: name, photo, car, rating and phone go into CurrentTrip.
     */
    public boolean parseProvider(ProviderDetailResponse response) {
        if (!response.isSuccess()) {
            return false;
        }
        Provider provider = response.getProvider();
        CurrentTrip currentTrip = CurrentTrip.getInstance();
        currentTrip.setProviderFirstName(provider.getFirstName());
        currentTrip.setProviderLastName(provider.getLastName());
        currentTrip.setProviderProfileImage(imageUrl(provider.getPicture()));
        currentTrip.setProviderCarModal(provider.getCarModel());
        currentTrip.setProviderCarNumber(provider.getCarNumber());
        currentTrip.setRating(new DecimalFormat("0.0").format(provider.getRate()));
        currentTrip.setProviderPhone(provider.getPhone());
        currentTrip.setPhoneCountryCode(provider.getCountryPhoneCode());
        return true;
    }

    /**
     * Google's distance-matrix reply for one origin and one destination: "distance" in metres,
     * "duration" in seconds, "text" the duration as Google words it, and
     * "destination_addresses". Null when Google found no route.
     */
    public HashMap<String, String> parseDistanceMatrix(Response<ResponseBody> response) {
        try {
            JSONObject reply = new JSONObject(response.body().string());
            if (!"OK".equals(reply.getString("status"))) {
                return null;
            }
            JSONObject element = reply.getJSONArray("rows").getJSONObject(0)
                    .getJSONArray("elements").getJSONObject(0);
            if (!"OK".equals(element.getString("status"))) {
                return null;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("distance", String.valueOf(element.getJSONObject("distance").getDouble("value")));
            map.put("duration", String.valueOf(element.getJSONObject("duration").getDouble("value")));
            map.put("text", element.getJSONObject("duration").getString("text"));
            map.put("destination_addresses", reply.getJSONArray("destination_addresses").getString(0));
            return map;
        } catch (IOException | JSONException e) {
            ErrorLogger.handleException(TAG, e);
            return null;
        }
    }

    /**
     * Google's geocode reply, first result: "formatted_address", "lat", "lng", and from its
     * address components "locality", "administrative_area_level_2", "country" and
     * "country_code" (the country's short name). Null when Google found nothing.
     */
    public HashMap<String, String> parseGeocode(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            if (!"OK".equals(reply.getString("status"))) {
                return null;
            }
            JSONObject result = reply.getJSONArray("results").getJSONObject(0);
            HashMap<String, String> map = new HashMap<>();
            map.put("formatted_address", result.getString("formatted_address"));
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            map.put("lat", String.valueOf(location.getDouble("lat")));
            map.put("lng", String.valueOf(location.getDouble("lng")));
            JSONArray components = result.getJSONArray("address_components");
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                for (int j = 0; j < types.length(); j++) {
                    String type = types.getString(j);
                    if ("locality".equals(type) || "administrative_area_level_2".equals(type)) {
                        map.put(type, component.getString("long_name"));
                    } else if ("country".equals(type)) {
                        map.put("country", component.getString("long_name"));
                        map.put("country_code", component.getString("short_name"));
                    }
                }
            }
            return map;
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
            return null;
        }
    }

    private void savePromoRules(CityDetail cityDetail) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
        preferenceHelper.putIsPromoApplyForCash(cityDetail.getIsPromoApplyForCash());
        preferenceHelper.putIsPromoApplyForCard(cityDetail.getIsPromoApplyForCard());
    }

    /**
     * The backend sends image paths relative to its own address.
     */
    private static String imageUrl(String path) {
        return TextUtils.isEmpty(path) ? path : Const.BASE_URL + path;
    }

    private static double latitude(List<Double> location) {
        return location != null && location.size() == 2 ? location.get(0) : 0;
    }

    private static double longitude(List<Double> location) {
        return location != null && location.size() == 2 ? location.get(1) : 0;
    }
}
