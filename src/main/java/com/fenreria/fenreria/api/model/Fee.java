/*
 * Holds fee amounts in cents; each getter returns its field unchanged, so getOldServiceFee gives
 * the crossed-out service fee in cents.
 */
package com.fenreria.fenreria.api.model;

public class Fee {
    int serviceFeeCents;
    int crossedOutServiceFeeCents;
    int shipmentFeeCents;
    int bundlingFeeCents;

    public int getServiceFee() { return serviceFeeCents; }

    public int getOldServiceFee() { return crossedOutServiceFeeCents; }

    public int getShippingCost() { return shipmentFeeCents; }

    public int getBundlingFee() { return bundlingFeeCents; }
}
