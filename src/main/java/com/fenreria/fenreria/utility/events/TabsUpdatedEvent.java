/*
 * Carries no data; the event's type alone is what a receiver acts on.
 */
package com.fenreria.fenreria.utility.events;

public class TabsUpdatedEvent {


    public TabsUpdatedEvent() {
    }
}
