package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Play services' Circle (the real one needs the Play services app and Google's
 * map renderer): keeps the options it was added with; remove() takes it out of its map's list.
 */
public final class Circle {

    private final CircleOptions options;
    private final Collection<Circle> owner;

    /** Made by GoogleMap.addCircle; owner is the map's list of circles. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        // Options are kept by reference, so later changes show here, unlike Play services, which
        // copies them on add.
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }
}
