package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user should be taken to their wishlist
 */

public class GoMyWishesEvent {

    /**
     * Carries no data; the event type alone triggers navigation to the wishlist.
     */
    public GoMyWishesEvent(){}
}
