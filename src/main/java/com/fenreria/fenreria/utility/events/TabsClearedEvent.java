/*
 * Holds nothing; receivers learn only that an event of this type arrived.
 */
package com.fenreria.fenreria.utility.events;

public class TabsClearedEvent {

    public TabsClearedEvent() {
    }
}
