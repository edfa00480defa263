/*
 * Typed L callback whose success result is a list of Message.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Message;

import java.util.List;

public interface LMessages extends L<List<Message>> {
}
