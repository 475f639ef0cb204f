/*
 * Carries the User passed at construction, which getUser returns as the same reference.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.User;

public class UserLoginEvent {

    User mUser;

    public UserLoginEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
