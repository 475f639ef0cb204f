package com.fenreria.fenreria.utility.events;

/**
 * Fired when login fails
 */
public class LoginFailedEvent {
}
