/*
 * Has no fields, so receivers react only to the type of the event.
 */
package com.fenreria.fenreria.utility.events;

public class StoreClearedEvent {

    public StoreClearedEvent() {
    }
}
