/*
 * Plain mutable holder for a venue's location, filled through setters and read through getters.
 * distance is an int, and lat and lng are doubles, all 0 until set; address stays null until set.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * The location object of a Foursquare venue: address, distance in metres and coordinates.
 */
public class FoursquareLocation {
    private String address;
    private int distance;
    private double lat;
    private double lng;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
