package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user wants to browse as an anonymous user
 */

public class AnonBrowserEvent {
}
