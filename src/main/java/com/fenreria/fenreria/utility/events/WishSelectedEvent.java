/*
 * Copies only the uid out of the Wish at construction, so a null wish throws there;
 * getSelectedWishId returns that uid.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Wish;

public class WishSelectedEvent {

    private String mUid;

    public WishSelectedEvent(Wish wish) {
        mUid = wish.getUid();
    }

    public String getSelectedWishId() {
        return mUid;
    }
}
