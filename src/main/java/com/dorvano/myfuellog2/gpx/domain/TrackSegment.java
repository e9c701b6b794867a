package com.dorvano.myfuellog2.gpx.domain;

import java.util.ArrayList;

/**
 * A GPX track segment (trkseg): an unbroken run of points. The app starts a new segment after a
 * pause.
 */
public class TrackSegment {
    private final ArrayList<TrackPoint> trackPoints;

    public TrackSegment(ArrayList<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public ArrayList<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
