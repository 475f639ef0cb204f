package com.fenreria.fenreria.api.util;

/**
 * The /v3/users/me answer, {"user":{...}}, wrapping User_ as Settings wraps Settings_.
 */
public class User {

    private User_ user;

    /**
     * No args constructor for use in serialization
     */
    public User() {
    }

    /**
     *
     * @return
     * The user
     */
    public User_ getUser() {
        return user;
    }
}
