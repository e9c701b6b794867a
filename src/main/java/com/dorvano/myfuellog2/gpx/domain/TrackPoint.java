/*
 * Immutable value holder for one track point: both coordinates are fixed by the constructor and
 * can only be read afterwards, through the two getters.
 */
package com.dorvano.myfuellog2.gpx.domain;

/**
 * A GPX track point (trkpt): position in degrees.
 */
public class TrackPoint {
    private final double latitude;
    private final double longitude;

    public TrackPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
