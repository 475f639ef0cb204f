/*
 * process posts the followed users in a FollowedUsersEvent, then lets the optional data object
 * post its own credit update if present.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.FollowedUsersEvent;

import java.util.List;

public class FollowResults {

    ApiDataObject data;
    List<User> results;

    public void process() {
        EventManager.getInstance().postEvent(new FollowedUsersEvent(results));
        if (data != null) {
            data.process();
        }
    }

}
