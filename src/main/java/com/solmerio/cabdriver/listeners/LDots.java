/*
 * Typed L callback whose success result is a list of Dot.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Dot;

import java.util.List;

public interface LDots extends L<List<Dot>> {
}
