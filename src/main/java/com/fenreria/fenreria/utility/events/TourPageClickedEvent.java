/*
 * Carries no data; a receiver knows only that this event type was posted.
 */
package com.fenreria.fenreria.utility.events;

public class TourPageClickedEvent {

    public TourPageClickedEvent() {

    }
}
