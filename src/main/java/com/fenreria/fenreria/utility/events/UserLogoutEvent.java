/*
 * Holds nothing; receivers react only to this event's type.
 */
package com.fenreria.fenreria.utility.events;

public class UserLogoutEvent {

    public UserLogoutEvent() {
    }
}
