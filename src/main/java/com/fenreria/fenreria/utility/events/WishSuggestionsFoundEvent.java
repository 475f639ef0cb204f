/*
 * Copies the given wishes into its own list at construction, so later changes to the caller's list
 * don't show here, and a null list throws.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Wish;

import java.util.ArrayList;
import java.util.List;

public class WishSuggestionsFoundEvent {

    List<Wish> mSuggestions = new ArrayList<Wish>();

    public WishSuggestionsFoundEvent(List<Wish> suggestions) {
        mSuggestions.addAll(suggestions);
    }

    /**
     * Returns the internal list itself, so edits made through it change this event's contents.
     */
    public List<Wish> getSuggestions() {
        return mSuggestions;
    }
}
