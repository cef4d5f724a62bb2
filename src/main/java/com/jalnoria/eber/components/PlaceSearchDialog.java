package com.jalnoria.eber.components;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alianzago.user.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.jalnoria.eber.MainDrawerActivity;

import adapter.PlaceAutocompleteAdapter;
import utils.Utils;

/**
 * Searches places through the activity's place adapter (the geocode web service, its country and
 * bounds) as the rider types; the picked place goes to onPlaceSelected with the request code and
 * the dialog closes. The current place's position biases the search when the adapter has no
 * bounds yet.
 */
public abstract class PlaceSearchDialog extends Dialog {

    public PlaceSearchDialog(MainDrawerActivity activity, LatLng latLng, String address,
                             final int requestCode) {
        super(activity);
        Utils.setDialogContentView(this, R.layout.dialog_place_search);
        final PlaceAutocompleteAdapter adapter = activity.placesHelper;
        if (adapter.getBounds() == null && latLng != null) {
            adapter.setBounds(RectangularBounds.newInstance(latLng, latLng));
        }
        adapter.clear();
        EditText searchText = findViewById(R.id.etPlaceSearch);
        searchText.setText(address);
        adapter.searchWhileTyping(searchText);
        ListView placeList = findViewById(R.id.lvPlaces);
        placeList.setAdapter(adapter);
        placeList.setOnItemClickListener((parent, view, position, id) -> {
            PlaceAutocompleteAdapter.Place place = adapter.getItem(position);
            dismiss();
            onPlaceSelected(place.getAddress(), place.getLatLng(), requestCode);
        });
        findViewById(R.id.btnPlaceClose).setOnClickListener(v -> dismiss());
    }

    public abstract void onPlaceSelected(String address, LatLng latLng, int requestCode);
}
