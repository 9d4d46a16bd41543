/*
 * Holds one pair of coordinates as doubles. Only the two-argument constructor sets them, and the
 * getters read them back unchanged.
 */
package com.FenbeTia.FenbeTia_android.models;

public class Location {

    private double latitude;
    private double longitude;

    /**
     * Used when the location is read back from the database; both coordinates start at 0.
     */
    public Location() {
    }

    public Location(double latitude, double longitude) {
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
