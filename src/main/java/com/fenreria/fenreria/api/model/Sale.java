/*
 * Holds the sale side of a travel: listing time, price, shipping discount and fulfillment options,
 * with nulls read as neutral values.
 */
package com.fenreria.fenreria.api.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Sale {
    Long upAt;
    Integer yrdPrice;
    Boolean shippingDiscounted;
    List<FulfillmentMethod> fulfillmentOptions;

    /**
     * upAt is in epoch seconds; unset yields the current time rather than the epoch.
     */
    public Date getUpAtDate() { return this.upAt == null ? new Date() : new Date(this.upAt * 1000); }
    public int getSalePrice() { return this.yrdPrice == null ? 0 : this.yrdPrice; }
    public void setSalePrice(int price) { this.yrdPrice = price; }
    public boolean isShippingDiscounted() { return this.shippingDiscounted == null ? false : this.shippingDiscounted; }
    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<FulfillmentMethod> getFulfillmentOptions() {
        List<FulfillmentMethod> results = new ArrayList<>();
        if (this.fulfillmentOptions != null) {
            results.addAll(this.fulfillmentOptions);
        }
        return results;
    }
    /**
     * Keeps one list object, created on first use, and replaces its contents with the given
     * methods.
     */
    public void setFulfillmentOptions(List<FulfillmentMethod> methods) {
        if (this.fulfillmentOptions == null) {
            this.fulfillmentOptions = new ArrayList<>();
        }
        this.fulfillmentOptions.clear();
        this.fulfillmentOptions.addAll(methods);
    }

}
