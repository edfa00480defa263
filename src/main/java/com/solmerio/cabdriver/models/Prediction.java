package com.solmerio.cabdriver.models;

/**
 * An address prediction: content and reference from autocomplete, lat and lng from its details.
 */
public class Prediction {

    private String content;
    private String reference;
    private double lat;
    private double lng;

    public String getContent() {
        return content;
    }

    public String getReference() {
        return reference;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return content;
    }
}
