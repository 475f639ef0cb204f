/*
 * Bundles the invoice, purchase count and purchase result from a completed purchase; the
 * constructor takes the count before the result, a different order from the field declarations.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.PurchaseResult;

/**
 * Fired when purchase task is complete
 */
public class PurchaseMadeEvent {

    Invoice mInvoice;
    PurchaseResult mPurchaseResult;
    int mPurchaseCount;

    public PurchaseMadeEvent(Invoice invoice, int purchaseCount, PurchaseResult result) {
        mInvoice = invoice;
        mPurchaseCount = purchaseCount;
        mPurchaseResult = result;
    }

    public Invoice getInvoice() {
        return mInvoice;
    }

    public int getPurchaseCount() {
        return mPurchaseCount;
    }

    public PurchaseResult getPurchaseResult(){
        return mPurchaseResult;
    }
}
