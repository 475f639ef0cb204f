package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user selects one of the recent search suggestions.
 */
public class RecentSearchSuggestionSelectedEvent {

    private String mQuery;

    /**
     * Stores the selected recent query text as given; null is not rejected.
     */
    public RecentSearchSuggestionSelectedEvent(String suggestionQueryText) {
        mQuery = suggestionQueryText;
    }

    public String getSuggestionQueryText() {
        return mQuery;
    }
}
