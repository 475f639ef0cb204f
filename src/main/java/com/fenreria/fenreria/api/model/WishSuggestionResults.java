/*
 * Handles a wish suggestions response by posting the wish list in an event, then processing any
 * attached data object.
 */
package com.fenreria.fenreria.api.model;

import com.fenreria.fenreria.api.util.ApiDataObject;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.WishSuggestionsFoundEvent;

import java.util.List;

public class WishSuggestionResults {

    List<Wish> wishes;

    ApiDataObject data;

    /**
     * Process any extra data that needs to be used
     */
    public void process() {
        // The event is posted even when wishes is null, and always before the data object is
        // processed.
        EventManager.getInstance().postEvent(new WishSuggestionsFoundEvent(wishes));

        if(data != null) {
            data.process();
        }
    }
}
