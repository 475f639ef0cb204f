/*
 * Has no fields; receivers act only on the type of the posted event.
 */
package com.fenreria.fenreria.utility.events;

public class TopBrandsClearedEvent {

    public TopBrandsClearedEvent() {
    }
}
