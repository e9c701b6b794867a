package com.dorvano.myfuellog2.gpx.domain;

import java.util.ArrayList;

/**
 * A parsed GPX document: its tracks, in file order.
 */
public class Gpx {
    private final ArrayList<Track> tracks;

    public Gpx(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }
}
