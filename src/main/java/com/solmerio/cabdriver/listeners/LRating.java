/*
 * Typed L callback whose success result is parsed as a Rating.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Rating;

public interface LRating extends L<Rating> {
}
