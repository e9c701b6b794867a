/*
 * Holds one recorded point as plain fields, each with its getter and setter and no logic or
 * checks. A new object has 0, 0.0 or null in every field until it is set, so an unset pause
 * already reads as 0.
 */
package com.dorvano.myfuellog2.tabdb;

/**
 * One GPS point of tabTrkPunti (SqlTrack), written by GPSService. time is in milliseconds and
 * distance is the running total of the trip; pause is 0 until updatePauseTrack marks the point.
 */
public class DbTrack {

    private String mezzoId;
    /**
     * A long, so a millisecond timestamp fits without overflow.
     */
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private double accuracy;
    private double speed;
    /**
     * An int flag, not a boolean, so callers compare it as a number.
     */
    private int pause;
    private String idViaggio;
    private double maxSpeed;
    /**
     * A long, so a fractional running total must be converted before it is set; for example 1234.9
     * stored through a cast becomes 1234.
     */
    private long distance;

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }

    public String getIdViaggio() {
        return idViaggio;
    }

    public void setIdViaggio(String idViaggio) {
        this.idViaggio = idViaggio;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }
}
