/*
 * Carries the autocomplete suggestions found for a search.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.utility.search.AutocompleteSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Fired when search auto-completions are found.
 */
public class AutocompleteSuggestionsFoundEvent {
    List<AutocompleteSuggestion> mSuggestions = new ArrayList<AutocompleteSuggestion>();

    public AutocompleteSuggestionsFoundEvent(List<AutocompleteSuggestion> suggestions) {
        // Copies the elements into its own list, so later changes to the caller's list do not show
        // here, though getSuggestions hands out that internal list itself.
        mSuggestions.addAll(suggestions);
    }

    public List<AutocompleteSuggestion> getSuggestions() {
        return mSuggestions;
    }
}
