/*
 * Pairs a posting with the fee result obtained for it; getResult returns the result whole, while
 * getPickupFee and getShipmentFee read straight from it and so need a non-null result.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Fee;
import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.Posting;

public class FeeObtainedEvent {

    FeeResult mFee;

    Posting mPost;

    public FeeObtainedEvent(Posting post, FeeResult result) {
        mPost = post;
        mFee = result;
    }

    public FeeResult getResult() {
        return mFee;
    }

    public Fee getPickupFee() {
        return mFee.getPickupFee();
    }

    public Fee getShipmentFee() {
        return mFee.getShipmentFee();
    }

    public Posting getPosting() {
        return mPost;
    }
}
