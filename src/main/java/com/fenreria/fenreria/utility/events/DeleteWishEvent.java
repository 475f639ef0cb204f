package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Wish;

/**
 * Fired when a user deletes a wish
 */

public class DeleteWishEvent {

    private Wish mWish;

    /**
     * Stores the wish reference as given; null is not rejected here.
     */
    public DeleteWishEvent(Wish wish) {
        mWish = wish;
    }

    public Wish getWish() {
        return mWish;
    }
}
