/*
 * Has no fields; a receiver reacts only to the event's type being posted.
 */
package com.fenreria.fenreria.utility.events;

public class ShowGivesStreamEvent {

    public ShowGivesStreamEvent() {}
}
