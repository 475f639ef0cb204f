/*
 * Carries nothing; receivers act purely on the class of the posted event.
 */
package com.fenreria.fenreria.utility.events;

public class ShowInUseStreamEvent {

    public ShowInUseStreamEvent() {}
}
