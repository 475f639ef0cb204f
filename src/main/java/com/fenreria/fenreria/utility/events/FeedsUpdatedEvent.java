package com.fenreria.fenreria.utility.events;

/**
 * Fired when a feed is updated
 */
public class FeedsUpdatedEvent {}
