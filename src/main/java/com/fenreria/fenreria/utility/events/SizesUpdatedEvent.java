/*
 * Carries no data; a receiver can only tell that this event type was posted.
 */
package com.fenreria.fenreria.utility.events;

public class SizesUpdatedEvent {


    public SizesUpdatedEvent() {
    }
}
