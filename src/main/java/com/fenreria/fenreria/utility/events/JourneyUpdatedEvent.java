/*
 * Signals that the journey was updated; it carries no data.
 */
package com.fenreria.fenreria.utility.events;

public class JourneyUpdatedEvent {

    public JourneyUpdatedEvent(){
    }
}
