package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user has saved their address info to the server.
 */
public class AddressUpdatedEvent {
}
