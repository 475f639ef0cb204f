/*
 * Signals that wishes should be refreshed; it carries no data.
 */
package com.fenreria.fenreria.utility.events;

public class RefreshWishesEvent {}
