/*
 * Typed L callback whose success result is a list of Review.
 */
package com.solmerio.cabdriver.listeners;

import com.solmerio.cabdriver.models.Review;

import java.util.List;

public interface LReviews extends L<List<Review>> {
}
