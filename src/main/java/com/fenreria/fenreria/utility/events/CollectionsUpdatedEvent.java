/*
 * Carries no data; its type alone signals that collections were updated.
 */
package com.fenreria.fenreria.utility.events;

public class CollectionsUpdatedEvent {}
