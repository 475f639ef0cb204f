package com.fenreria.fenreria.utility.events;

/**
 * Fired when the server acknowledges the password request
 */
public class PasswordRequestSentEvent {
}
