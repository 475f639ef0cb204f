/*
 * Holds no data, so its type alone tells receivers what happened.
 */
package com.fenreria.fenreria.utility.events;

public class ShowGivingStreamEvent {

    public ShowGivingStreamEvent() {}
}
