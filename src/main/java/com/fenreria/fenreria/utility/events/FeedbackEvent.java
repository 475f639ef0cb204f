/*
 * Carries a list of reviews; the list reference is kept and returned as given, not copied.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Review;

import java.util.List;

public class FeedbackEvent {

    List<Review> results;

    public FeedbackEvent(List<Review> results) {
        this.results = results;
    }

    public List<Review> getFeedback() {
        return results;
    }
}
