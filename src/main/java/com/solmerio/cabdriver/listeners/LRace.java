/*
 * Typed L callback whose success result is parsed as a Race.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Race;

public interface LRace extends L<Race> {
}
