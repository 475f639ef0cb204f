/*
 * Signals that milestones were updated; it holds no fields.
 */
package com.fenreria.fenreria.utility.events;

public class MilestonesUpdatedEvent {}
