/*
 * Typed L callback whose success result is parsed as a Week.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Week;

public interface LWeek extends L<Week> {
}
