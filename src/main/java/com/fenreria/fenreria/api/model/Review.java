/*
 * Holds one user's review of an item; null fields read as 0 or false.
 */
package com.fenreria.fenreria.api.model;

import java.util.Date;

public class Review {
    Long created_at;
    Item auction;
    String message;
    Boolean is_positive;
    User reviewing_user;

    public long getCreatedAt() { return this.created_at == null ? 0 : this.created_at; }
    /**
     * created_at is in epoch seconds and Date takes milliseconds, so 1500 becomes 1500000; unset
     * gives the epoch.
     */
    public Date getCreatedAtDate() { return new Date(this.getCreatedAt() * 1000); }

    public String getMessage() { return this.message; }
    public boolean isPositive() { return this.is_positive == null ? false : this.is_positive; }
    public User getReviewingUser() { return this.reviewing_user; }
    public Item getItem() { return this.auction; }
}
