/*
 * Typed L callback whose success result is parsed as a Refer.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Refer;

public interface LRefer extends L<Refer> {
}
