/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is not
 * served here. The stand-in GoogleApiClient always connects, so none is ever made; the type only
 * names the argument of OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
