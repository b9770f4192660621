package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (the real one needs the Play services app): only the type
 * of LocationServices.API, passed to GoogleApiClient.Builder.addApi.
 */
public class Api {
}
