/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which is
 * not served here: the API token for GoogleApiClient and the fused location provider, which hands
 * on to the platform's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
