// Stand-in for Play services' LocationSettingsResponse: the result type of the location-settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
