/*
 * Read-only lat/lng pair, with no setters, so Gson deserialization fills it.
 */
package com.solmerio.cabdriver.models;

public class Parada {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
