package com.dorvano.myfuellog2.gpx.domain;

import java.util.ArrayList;

/**
 * A GPX track (trk): its segments, in file order.
 */
public class Track {
    private final ArrayList<TrackSegment> trackSegments;

    public Track(ArrayList<TrackSegment> trackSegments) {
        this.trackSegments = trackSegments;
    }

    public ArrayList<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
