/*
 * Delegates ownership questions to legacy and sale questions to sale; both must be non-null before
 * any getter here is called.
 */
package com.fenreria.fenreria.api.model;

import java.util.List;

public class Travel {
    Ownership legacy;
    Sale sale;

    public User getGiver() { return this.legacy.getGiver(); }
    public User getClaimer() { return this.legacy.getClaimer(); }
    public boolean hasClaimer() { return this.legacy.hasClaimer(); }

    public java.util.Date getUpAtDate() { return this.sale.getUpAtDate(); }
    public int getSalePrice() { return this.sale.getSalePrice(); }
    public boolean isShippingDiscounted() { return this.sale.isShippingDiscounted(); }
    public List<FulfillmentMethod> getFulfillmentOptions() { return this.sale.getFulfillmentOptions(); }
}
