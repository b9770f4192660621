package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' OnMapReadyCallback (the real one needs the Play services app
 * and Google's map renderer): receives the map from SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
