/*
 * Pairs two Fee objects, one for shipment and one for pickup.
 */
package com.fenreria.fenreria.api.model;

public class FeeResult {

    Fee shipment;
    Fee pickup;

    public Fee getShipmentFee() {
        return shipment;
    }

    public Fee getPickupFee() {
        return pickup;
    }
}
