/*
 * Mutable holder for one search result that pairs its id and name with a nested
 * FoursquareLocation. rating is a double that stays 0.0 until set.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * A venue returned by the Foursquare venue search.
 */
public class FoursquareVenue {
    private String id;
    private String name;
    private FoursquareLocation location;
    private double rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null until setLocation runs, so a caller reading the address or coordinates has to
     * check it first.
     */
    public FoursquareLocation getLocation() {
        return location;
    }

    public void setLocation(FoursquareLocation location) {
        this.location = location;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
