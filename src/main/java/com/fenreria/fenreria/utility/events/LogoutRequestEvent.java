package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user wishes to log out
 */
public class LogoutRequestEvent {
    /**
     * Carries no data; subscribers perform the logout themselves.
     */
    public LogoutRequestEvent(){};
}
