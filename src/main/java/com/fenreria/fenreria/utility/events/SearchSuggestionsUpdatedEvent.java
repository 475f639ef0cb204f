package com.fenreria.fenreria.utility.events;

/**
 * Fired when the list of search suggestions has been updated.
 */
public class SearchSuggestionsUpdatedEvent {
}
