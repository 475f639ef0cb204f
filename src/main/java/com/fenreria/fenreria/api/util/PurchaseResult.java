/*
 * Holds a purchase response's checkout count and its raw checkout map; getDeliveryUid reads the
 * deliveryUid entry from that map.
 */
package com.fenreria.fenreria.api.util;

import com.google.gson.internal.LinkedTreeMap;

public class PurchaseResult {
    private int checkoutCount;
    private LinkedTreeMap checkout;

    public int getCheckoutCount() {
        return checkoutCount;
    }

    public String getDeliveryUid() {
        String deliveryUid = null;
        try {
            // Any exception here, such as from a null map or a missing key, is swallowed, and the
            // method returns null.
            deliveryUid = checkout.get("deliveryUid").toString();
        } catch (Exception ex) {

        }
        return deliveryUid;
    }
}
