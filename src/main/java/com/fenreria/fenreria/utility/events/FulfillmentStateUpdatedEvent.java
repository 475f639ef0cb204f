package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Fulfillment;

/**
 * Fired when the state of a fulfillment has been updated
 */
public class FulfillmentStateUpdatedEvent {

    /**
     * No getter exists, so the fulfillment is reachable only from this package.
     */
    Fulfillment mFulfillment;

    public FulfillmentStateUpdatedEvent(Fulfillment fulfillment) {
        mFulfillment = fulfillment;
    }
}
