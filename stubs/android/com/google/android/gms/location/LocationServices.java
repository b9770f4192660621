package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' LocationServices (the real one needs the Play services app):
 * FusedLocationApi hands on to the platform LocationManager of the client's context and returns the
 * most recent of its providers' last known locations.
 */
public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        /** Null when no provider has a location or the location permission is missing. */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Does not check that the client is connected, unlike Play services, which throws
            // IllegalStateException for a client not yet connected.
            LocationManager manager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            try {
                Location latest = null;
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                        latest = location;
                    }
                }
                return latest;
            } catch (SecurityException e) {
                return null;
            }
        }
    };

    private LocationServices() {
    }
}
