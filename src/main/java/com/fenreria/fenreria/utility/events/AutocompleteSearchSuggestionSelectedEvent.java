package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user selects one of the suggestions from the autocomplete list when searching (for shops / categories / etc).
 */
public class AutocompleteSearchSuggestionSelectedEvent {

    private String mQuery;

    /**
     * Stores the chosen suggestion text as given; null or empty is not rejected.
     */
    public AutocompleteSearchSuggestionSelectedEvent(String suggestionQueryText) {
        mQuery = suggestionQueryText;
    }

    public String getSuggestionQueryText() {
        return mQuery;
    }
}
