/*
 * Empty event, so receivers can inspect nothing beyond its class.
 */
package com.fenreria.fenreria.utility.events;

public class TopBrandsLoadedEvent {


    public TopBrandsLoadedEvent() {
    }
}
