package com.fenreria.fenreria.utility.events;

/**
 * Fired when something happens that should result in the application navigating the user into the main app
 */
public class GoShoppingEvent {
}
