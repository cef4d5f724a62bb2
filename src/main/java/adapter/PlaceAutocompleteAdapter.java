/*
 * Fills an ArrayAdapter with Place rows while text is typed. searchWhileTyping hooks an EditText,
 * and each non-empty edit calls search. search sends a geocode request through Retrofit, and on
 * reply parsePlaces turns the JSON results into Place objects that replace the rows. The country
 * and bounds set beforehand become request parameters at the moment each search starts. lastSearch
 * is the shared state that lets only the reply for the newest text reach the list.
 */
package adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ArrayAdapter;

import com.alianzago.user.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.ApiClient;
import app.api.ApiService;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.Const;
import utils.ErrorLogger;
import utils.PreferenceHelper;

/**
 * Places found by the geocode web service for a typed text, limited to the country set by
 * setQuery and biased to the bounds set by setBounds. Each row shows the formatted address.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.Place> {

    private static final String TAG = "PlaceAutocompleteAdapter";
    /**
     * Null means no bounds parameter is sent.
     */
    private RectangularBounds bounds;
    /**
     * Null or empty means no components filter is sent.
     */
    private String country;
    private String lastSearch;

    public PlaceAutocompleteAdapter(Context context) {
        // Each row uses item_place, and ArrayAdapter writes each Place's toString into the
        // tvPlaceAddress TextView inside it.
        super(context, R.layout.item_place, R.id.tvPlaceAddress);
    }

    public void setBounds(RectangularBounds bounds) {
        this.bounds = bounds;
    }

    public RectangularBounds getBounds() {
        return bounds;
    }

    /**
     * The country code (for example "IN") that the search is limited to.
     */
    public void setQuery(String country) {
        this.country = country;
    }

    /** Searches as the rider types into searchText; an empty text clears the list. */
    public void searchWhileTyping(EditText searchText) {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed so that spaces alone count as empty and clear the list
                // instead of searching. For example, "  Main St " is searched as "Main St".
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text)) {
                    clear();
                } else {
                    search(text);
                }
            }
        });
    }

    /**
     * Replaces the rows with the places matching text. A reply for an older text is dropped.
     */
    private void search(final String text) {
        // This is set before the request goes out. A reply for an earlier text that arrives after
        // this one was sent then fails the equality check in onResponse.
        lastSearch = text;
        HashMap<String, String> params = new HashMap<>();
        params.put("address", text);
        params.put("key", PreferenceHelper.getInstance(getContext()).getGoogleServerKey());
        if (!TextUtils.isEmpty(country)) {
            // For example, country "IN" gives components=country:IN.
            params.put("components", "country:" + country);
        }
        if (bounds != null) {
            // Bounds are sent as "swLat,swLng|neLat,neLng", for example "12.9,77.5|13.1,77.7".
            params.put("bounds", bounds.getSouthwest().latitude + "," + bounds.getSouthwest().longitude
                    + "|" + bounds.getNortheast().latitude + "," + bounds.getNortheast().longitude);
        }
        // A new Retrofit instance is built for each search, against the Google base URL rather
        // than the backend's.
        new ApiClient().buildRetrofit(Const.GOOGLE_API_BASE_URL).create(ApiService.class)
                .getGeocode(params).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Stale replies, non-2xx replies and replies with no body all leave the
                        // current rows unchanged.
                        if (!text.equals(lastSearch) || !response.isSuccessful() || response.body() == null) {
                            return;
                        }
                        try {
                            List<Place> places = parsePlaces(response.body().string());
                            // The rows are cleared and refilled only after parsing succeeds, so a
                            // malformed reply keeps the old rows instead of leaving an empty list.
                            clear();
                            addAll(places);
                        } catch (IOException | JSONException e) {
                            ErrorLogger.handleException(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A failed request is only logged, and the rows stay as they were.
                        ErrorLogger.handleThrowable(TAG, t);
                    }
                });
    }

    private static List<Place> parsePlaces(String json) throws JSONException {
        List<Place> places = new ArrayList<>();
        // optJSONArray gives null when "results" is missing. The loop condition then yields an
        // empty list, and that empty list clears the rows in onResponse.
        JSONArray results = new JSONObject(json).optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            // A result lacking geometry, location, lat, lng or formatted_address throws
            // JSONException. That drops the whole reply, not just the one result.
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            places.add(new Place(result.getString("formatted_address"),
                    new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
        }
        return places;
    }

    public static class Place {
        private final String address;
        private final LatLng latLng;

        public Place(String address, LatLng latLng) {
            this.address = address;
            this.latLng = latLng;
        }

        public String getAddress() {
            return address;
        }

        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            // This is the text ArrayAdapter shows in each row.
            return address;
        }
    }
}
