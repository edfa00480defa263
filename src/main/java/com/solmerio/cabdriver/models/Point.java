/*
 * Location snapshot with coordinates, course, speed and address. Course and speed have no setters,
 * so they get values only by deserialization, for example when Pref reads a point back from its
 * stored JSON.
 */
package com.solmerio.cabdriver.models;

public class Point {

    private double lat;
    private double lng;
    private float course;
    private float speed;
    private String address;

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

    public float getCourse() {
        return course;
    }

    public float getSpeed() {
        return speed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
