package com.fenreria.fenreria.utility.events;

/**
 * Fired when a posting is flagged
 */
public class PostingFlaggedEvent {}
