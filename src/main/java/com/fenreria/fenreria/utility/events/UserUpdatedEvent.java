/*
 * Keeps the User given to its constructor in a private field with no accessor.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.User;

public class UserUpdatedEvent {

    private User mUser;

    public UserUpdatedEvent(User user) {
        mUser = user;
    }
}
