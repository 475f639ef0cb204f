/*
 * Carries the Wish passed at construction; getWish returns that same reference.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Wish;

public class WishCreatedEvent {

    Wish mWish;

    public WishCreatedEvent(Wish wish) {
        mWish = wish;
    }

    public Wish getWish() {
        return mWish;
    }
}
