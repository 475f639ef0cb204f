package com.fenreria.fenreria.utility.events;

/**
 * Fired when a search is submitted
 */
public class SearchSubmittedEvent {
    private String mQuery;
    /**
     * Stores the query as submitted; no trimming or blank check is made.
     */
    public SearchSubmittedEvent(String query) {
        mQuery = query;
    }
    public String getQuery() {
        return mQuery;
    }
}
