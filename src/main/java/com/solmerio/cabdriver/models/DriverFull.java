/*
 * Declares no fields, so parsing JSON into it keeps only its type.
 */
package com.solmerio.cabdriver.models;

public class DriverFull {
}
