/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), which is not served
 * here: the token that names a service for GoogleApiClient.Builder.addApi (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
