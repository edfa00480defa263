/*
 * Single-method callback taking a plain boolean, with no separate error method.
 */
package com.solmerio.cabdriver.listeners;

public interface LBoolean {

    void onBoolean(boolean result);
}
