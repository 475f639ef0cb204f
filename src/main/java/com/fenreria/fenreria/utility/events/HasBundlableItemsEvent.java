package com.fenreria.fenreria.utility.events;

/**
 * Fired by the related postings carousel when it has updated, if the carousel has items in it
 */
public class HasBundlableItemsEvent {
}
