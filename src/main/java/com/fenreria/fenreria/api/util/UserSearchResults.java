/*
 * Search response that posts the found users as a SearchedUsersEvent, then lets the optional data
 * object run its own process.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SearchedUsersEvent;

import java.util.List;

public class UserSearchResults {
    List<com.fenreria.fenreria.api.model.User> results;

    @SuppressWarnings("FieldCanBeLocal")
    ApiDataObject data;

    public void process() {
        EventManager.getInstance().postEvent(new SearchedUsersEvent(results));

        if (data != null) {
            data.process();
        }
    }
}
