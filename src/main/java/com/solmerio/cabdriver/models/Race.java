/*
 * Race model that keeps only the integer id from parsed JSON.
 */
package com.solmerio.cabdriver.models;

public class Race {

    private int id;

    public int getId() {
        return id;
    }
}
