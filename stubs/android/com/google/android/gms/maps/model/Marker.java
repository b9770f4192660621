package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Play services' Marker (the real one needs the Play services app and Google's
 * map renderer): keeps a position, title and whether its info window was shown; rotation stays 0.
 */
public final class Marker {

    private LatLng position;
    private String title;
    private boolean infoWindowShown;
    private final Collection<Marker> owner;

    /** Made by GoogleMap.addMarker; owner is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public float getRotation() {
        return 0f;
    }

    public void remove() {
        owner.remove(this);
    }
}
