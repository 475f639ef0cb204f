/*
 * Holds a parsed user result and lets callers run the attached data object's processing before
 * reading the user.
 */
package com.fenreria.fenreria.api.model;

import com.fenreria.fenreria.api.util.ApiDataObject;

public class UserResult {

    ApiDataObject data;
    User result;

    public User getUser() {
        return result;
    }

    public void process() {
        if (data != null) {
            data.process();
        }
    }
}
