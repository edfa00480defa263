/*
 * Typed L callback whose success result is parsed as a DriverFull.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.DriverFull;

public interface LDriverFull extends L<DriverFull> {
}
