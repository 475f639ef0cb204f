package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user modifies their payment method
 */
public class PaymentMethodUpdatedEvent {}
