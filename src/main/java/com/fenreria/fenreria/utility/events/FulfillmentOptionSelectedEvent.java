package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.FulfillmentMethod;

/**
 * Fired when the user selects a fulfillment option for an offer
 */
public class FulfillmentOptionSelectedEvent {

    FulfillmentMethod mOption;

    /**
     * Stores the selected fulfillment method as given; null is not rejected.
     */
    public FulfillmentOptionSelectedEvent(FulfillmentMethod option) {
        mOption = option;
    }

    public FulfillmentMethod getSelectedOption() {
        return mOption;
    }
}
