/*
 * Typed L callback whose success result is parsed as an IModel.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.IModel;

public interface LIModel extends L<IModel> {
}
