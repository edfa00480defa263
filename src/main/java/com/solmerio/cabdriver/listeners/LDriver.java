/*
 * Typed L callback whose success result is parsed as a User.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.User;

public interface LDriver extends L<User> {
}
