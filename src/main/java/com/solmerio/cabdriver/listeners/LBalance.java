/*
 * Typed L callback whose success result is parsed as a Balance.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Balance;

public interface LBalance extends L<Balance> {
}
