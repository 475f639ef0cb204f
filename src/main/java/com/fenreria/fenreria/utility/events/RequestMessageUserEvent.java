package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.User;

/**
 * Indicates that user wants to send a message to the given user.
 */
public class RequestMessageUserEvent {

    private User mUser;

    /**
     * Stores the target user reference as given; null is not rejected.
     */
    public RequestMessageUserEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
