package com.fenreria.fenreria.utility.events;

/**
 * Fired with a menu option in the Nav drawer is clicked
 */
public class NavDrawerClickEvent {
}
