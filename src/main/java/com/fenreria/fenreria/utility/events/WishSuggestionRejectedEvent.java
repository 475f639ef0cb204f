/*
 * Carries one rejected Wish suggestion, set in the constructor and returned as the same reference
 * by getRejectedSuggestion.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Wish;

public class WishSuggestionRejectedEvent {

    private Wish mSuggestion;

    public WishSuggestionRejectedEvent(Wish suggestion) {
        mSuggestion = suggestion;
    }

    public Wish getRejectedSuggestion() {
        return mSuggestion;
    }
}
