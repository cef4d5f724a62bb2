/*
 * Builds the destination picker on PlainScreenActivity's toolbar setup, using its own layout.
 * onCreate reads the shared AddressUtils singleton for the country code, pickup position and
 * pickup text. It configures the adapter before wiring it to the search field and the list. On a
 * tap, it writes the chosen place back into that same singleton before finishing, so the caller
 * reads the result from AddressUtils rather than from an Intent.
 */
package com.jalnoria.eber;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alianzago.user.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.jalnoria.eber.models.singleton.AddressUtils;

import adapter.PlaceAutocompleteAdapter;
import utils.Utils;

/**
 * Searches places through the geocode web service (in the pickup's country, biased to the
 * pickup) as the rider types. A picked place becomes AddressUtils' destination and the screen
 * returns result 1; leaving without a pick returns RESULT_CANCELED.
 */
public class DestinationSelectionActivity extends PlainScreenActivity {

    private PlaceAutocompleteAdapter placeAdapter;

    @Override
    protected int getTitleId() {
        return R.string.text_where_to;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_destination_selection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: it calls setContentView, and the findViewById calls below depend on
        // that.
        super.onCreate(savedInstanceState);
        final AddressUtils addressUtils = AddressUtils.getInstance();
        placeAdapter = new PlaceAutocompleteAdapter(this);
        placeAdapter.setQuery(addressUtils.getCountryCode());
        LatLng pickup = addressUtils.getPickupLatLng();
        if (pickup != null) {
            // A zero-area rectangle at the pickup point; when no pickup is known, no bounds are
            // set.
            placeAdapter.setBounds(RectangularBounds.newInstance(pickup, pickup));
        }
        ((TextView) findViewById(R.id.tvPickupAddress)).setText(addressUtils.getPickupAddress());
        EditText searchText = findViewById(R.id.etDestinationSearch);
        placeAdapter.searchWhileTyping(searchText);
        ListView placeList = findViewById(R.id.lvDestinationPlaces);
        placeList.setAdapter(placeAdapter);
        placeList.setOnItemClickListener((parent, view, position, id) -> {
            PlaceAutocompleteAdapter.Place place = placeAdapter.getItem(position);
            addressUtils.setDestinationAddress(place.getAddress());
            // Both the full address and a trimmed copy are stored, so screens can show either
            // form.
            addressUtils.setTrimedDestinationAddress(Utils.trimString(place.getAddress()));
            addressUtils.setDestinationLatLng(place.getLatLng());
            // The caller must test for code 1, which is not RESULT_OK (-1).
            setResult(1);
            finish();
        });
    }
}
