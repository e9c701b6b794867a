package com.dorvano.myfuellog2.gpx.domain;

import java.util.Date;

/**
 * A GPX track point (trkpt): position in degrees, elevation in metres and time. Elevation and time
 * are null when the file has none (or an unreadable one).
 */
public class TrackPoint {
    private final double latitude;
    private final double longitude;
    private final Double elevation;
    private final Date time;

    public TrackPoint(double latitude, double longitude, Double elevation, Date time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public Date getTime() {
        return time;
    }
}
