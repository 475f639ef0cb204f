/*
 * Runs a checkout around one Invoice. Callers set the items and the fulfillment method, call
 * updateModel to fetch fees and work out the YRD amounts, then call claim to submit the purchase.
 * Each change to items or method sets mNeedsUpdate, and only a fee fetch that returns a fee for
 * the chosen method clears it. Both network calls report their start and end through the
 * BaseController notifications and post an ErrorEvent on failure. The cost getters unbox Invoice's
 * Integer fields, so they need a completed fee fetch first.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Fee;
import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.utility.BuildConfigHelper;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PurchaseMadeEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvoiceController extends BaseController{
    private Invoice mInvoice;
    private Stream mBundlableStream;
    /**
     * True after any change to items or method, until updateModel gets a fee for the chosen
     * method.
     */
    private boolean mNeedsUpdate = false;
    private Posting mKeyPost;

    public InvoiceController(Invoice invoice) {
        mInvoice = invoice;
    }

    @Override
    public void updateModel() {
        // With pickup only the first uid, the root item, is kept; the loop removes index 1 until
        // one uid is left, so [a,b,c] becomes [a].
        if (FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
            //Remove everything but the root post
            while (mInvoice.itemUids.size() > 1) {
                removeItemFromBundle(mInvoice.itemUids.get(1));
            }
        }

        notifyUpdateStarted();
        // Sends a copy of the uid list, but the callback reads the method when the response
        // arrives, so a method changed in between picks that method's fee.
        ApiClient.getInstance().getFeeForPostings(mInvoice.getItemUids(), new Callback<FeeResult>() {
            @Override
            public void success(FeeResult result, Response response) {
                Fee fee = null;
                // Any method other than pickup or shipment leaves fee null, so no field changes
                // and mNeedsUpdate stays true.
                if (FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
                    fee = result.getPickupFee();
                } else if (FulfillmentMethod.Shipment.equals(mInvoice.getMethod())) {
                    fee = result.getShipmentFee();
                }

                if (fee != null) {
                    mInvoice.setServiceFee(fee.getServiceFee());
                    mInvoice.setCrossedOutServiceFee(fee.getOldServiceFee());
                    mInvoice.setBundlingFee(fee.getBundlingFee());
                    mInvoice.setShippingAmount(fee.getShippingCost());

                    // Keeps only the first uid, so for pickup any uid added while the request was
                    // running is dropped.
                    if (FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
                        String uid = mInvoice.itemUids.get(0);
                        mInvoice.itemUids.clear();
                        mInvoice.itemUids.add(uid);
                    }

                    // Example: with 30 YRD available and items costing 50, 30 is used and 20
                    // purchased; with 80 available, 50 is used and 0 purchased.
                    int userYrd = SessionManager.getInstance().getCurrentYRD();
                    int totalCost = getCostOfItems();
                    //We only ever use up to our max yrd
                    mInvoice.setYrdUsed(Math.min(userYrd, totalCost));
                    //And only buy enough to pay for the extra items
                    mInvoice.setYrdPurchased(Math.max(totalCost - mInvoice.getYrdUsed(), 0));

                    mNeedsUpdate = false;
                }

                notifyUpdateCompleted();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure leaves the invoice fields and mNeedsUpdate unchanged.
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    public void claim() {
        notifyUpdateStarted();
        ApiClient.getInstance().makePurchase(mInvoice, new Callback<PurchaseResult>() {
            @Override
            public void success(PurchaseResult result, Response response) {
                notifyUpdateCompleted();
                // A null result counts as zero checkouts; the event still carries the invoice and
                // the null result.
                int checkoutCount = result == null ? 0 : result.getCheckoutCount();
                EventManager.getInstance().postEvent(new PurchaseMadeEvent(mInvoice, checkoutCount, result));
            }

            @Override
            public void failure(RetrofitError error) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    public boolean needsUpdate() {
        return mNeedsUpdate;
    }

    public void setKeyPosting(Posting post) {
        mKeyPost = post;

        // The key posting becomes the root only if the list is empty; otherwise its uid is
        // appended, unless it is already present.
        addItemToBundle(post.getUid());
    }

    public void addItemToBundle(String uid) {
        mInvoice.addItemUid(uid);
        mNeedsUpdate = true;
    }

    public boolean canAddToBundle() {
        // Allows at most four uids in total, the root included.
        return mInvoice.itemUids.size() < 4;
    }

    public boolean isBundle() {
        // Pickup never counts as a bundle, even when several uids are present.
        return !FulfillmentMethod.Pickup.equals(mInvoice.getMethod()) && mInvoice.itemUids.size() > 1;
    }

    public void removeItemFromBundle(String uid) {
        mInvoice.removeItemUid(uid);
        mNeedsUpdate = true;
    }

    public void selectFulfillmentOption(FulfillmentMethod option) {
        mInvoice.setMethod(option);
        mNeedsUpdate = true;
    }

    public Posting getRootItem() {
        // The root is the first uid; on an empty list get(0) throws IndexOutOfBoundsException.
        return DataStore.getInstance().getPosting(mInvoice.getItemUids().get(0));
    }

    public Stream getBundleableItemsStream() {
        // Built once from the root item's giver id and then cached; changing the root later does
        // not rebuild it.
        if (mBundlableStream == null) {
            FenreriaApp.getAppContext().getResources();
            mBundlableStream = new Stream(String.format("%s/v3/inventory/feed/segment/bundlable/by-user-id/%d/veteran", BuildConfigHelper.getApiRoot(), getRootItem().getGiver().getId()));
        }

        return mBundlableStream;
    }

    /**
     * Relies on DataStore having a posting for each uid; for example, prices 20 and 15 give 35.
     */
    public int getCostOfItems() {
        int totalCost = 0;
        for (String uid : mInvoice.getItemUids()) {
            Posting post = DataStore.getInstance().getPosting(uid);
            totalCost += post.getSalePrice();
        }

        return totalCost;
    }

    public int getShippingCost() {
        // Unboxing throws a NullPointerException while the field is still null, as it is before
        // any fee fetch.
        return mInvoice.getShippingAmount();
    }

    public int getBundlingCost() {
        return mInvoice.getBundlingFee();
    }

    public int getServiceCost() { return mInvoice.getServiceFee(); }

    public int getOldServiceCost() { return mInvoice.getCrossedOutServiceFee(); }

    public int getTotalCost() {
        // The YRD purchased is multiplied by 100 because the fees are in cents: 20 purchased plus
        // fees of 500, 100 and 199 gives 2000+500+100+199 = 2799.
        return mInvoice.getYrdPurchased() * 100 + getShippingCost() + getBundlingCost() + getServiceCost();
    }
}
