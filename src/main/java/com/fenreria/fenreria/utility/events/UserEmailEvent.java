/*
 * Carries one email string, which getEmail returns unchanged.
 */
package com.fenreria.fenreria.utility.events;

public class UserEmailEvent {
    String mEmail;

    public UserEmailEvent(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
