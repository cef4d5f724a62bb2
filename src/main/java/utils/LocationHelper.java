package utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.LocationSettingsResponse;

import java.util.List;

/**
 * The device's location through the platform LocationManager (GPS and network providers). The
 * caller holds the location permission before it starts updates or asks for the last location.
 */
public class LocationHelper implements LocationListener {

    private static final long UPDATE_INTERVAL_MILLIS = 5000;
    private final LocationManager locationManager;
    private OnLocationUpdateListener locationUpdateListener;
    private Location lastLocation;
    private boolean updatesRunning;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationUpdateListener(OnLocationUpdateListener locationUpdateListener) {
        this.locationUpdateListener = locationUpdateListener;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (updatesRunning) {
            return;
        }
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, 0, this,
                        Looper.getMainLooper());
            }
        }
        updatesRunning = true;
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
        updatesRunning = false;
    }

    /**
     * Hands over the newest fix known: the last update received or the providers' last known
     * location, whichever is newer; null when there is none.
     */
    @SuppressLint("MissingPermission")
    public void getLastLocation(OnLastLocationListener listener) {
        Location newest = lastLocation;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        listener.onLastLocation(newest);
    }

    /**
     * With location on, onSuccess is called on the main thread after the current message, as
     * Play services' settings check answers. With it off, the system's location
     * settings open for a result with requestCode, which the activity's onActivityResult gets. A
     * device with neither a GPS nor a network provider calls noGpsDeviceFoundListener.
     */
    public void setLocationSettingRequest(Activity activity, int requestCode,
                                          OnLocationSettingSuccessListener onSuccess,
                                          NoGpsDeviceFoundListener noGpsDeviceFoundListener) {
        List<String> providers = locationManager.getAllProviders();
        if (!providers.contains(LocationManager.GPS_PROVIDER)
                && !providers.contains(LocationManager.NETWORK_PROVIDER)) {
            noGpsDeviceFoundListener.onNoGpsDeviceFound();
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new Handler(Looper.getMainLooper()).post(() -> onSuccess.onSuccess(new LocationSettingsResponse()));
        } else {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    requestCode);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (locationUpdateListener != null) {
            locationUpdateListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface OnLocationUpdateListener {
        void onLocationChanged(Location location);
    }

    public interface OnLastLocationListener {
        void onLastLocation(Location location);
    }

    public interface OnLocationSettingSuccessListener {
        void onSuccess(LocationSettingsResponse response);
    }

    public interface NoGpsDeviceFoundListener {
        void onNoGpsDeviceFound();
    }
}
