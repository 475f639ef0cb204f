package com.fenreria.fenreria.utility.events;

/**
 * Fired when one of the feeds has been cleared of its data.
 */
public class FeedsClearedEvent {}
