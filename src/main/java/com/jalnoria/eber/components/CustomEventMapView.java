package com.jalnoria.eber.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/** The map view the ride and trip layouts use. */
public class CustomEventMapView extends MapView {

    public CustomEventMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
