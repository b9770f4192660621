package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the real one needs the Play services app):
 * only the type handed to GoogleApiClient.OnConnectionFailedListener; the stand-in client never
 * fails, so nothing creates one.
 */
public class ConnectionResult {
}
