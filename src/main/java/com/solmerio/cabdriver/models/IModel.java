/*
 * Result holding only a success flag, which is false when the JSON lacks it.
 */
package com.solmerio.cabdriver.models;

public class IModel {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
