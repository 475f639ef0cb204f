/*
 * Empty event: its class is the only thing a receiver can inspect.
 */
package com.fenreria.fenreria.utility.events;

public class StoreUpdatedEvent {

    public StoreUpdatedEvent() {
    }
}
