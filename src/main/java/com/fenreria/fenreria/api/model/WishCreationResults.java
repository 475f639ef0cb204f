/*
 * Wraps the Wish returned when a wish is created, with no processing.
 */
package com.fenreria.fenreria.api.model;

public class WishCreationResults {

    Wish wish;

    public Wish getWish() {
        return wish;
    }
}
