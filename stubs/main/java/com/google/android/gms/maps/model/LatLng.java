/*
 * Stand-in for the LatLng value class of the Google Maps library, which no registry here serves:
 * a latitude and a longitude in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Not clamped or wrapped, unlike Maps.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
