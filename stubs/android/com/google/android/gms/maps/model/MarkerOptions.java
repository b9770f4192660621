package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions (the real one needs the Play services app and
 * Google's map renderer): keeps a position and title, set by chained calls.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
