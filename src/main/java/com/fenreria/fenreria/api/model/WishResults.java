package com.fenreria.fenreria.api.model;

import java.util.List;

/**
 * This is a wrapper class for holding the results from a wishes call to the manager
 */
public class WishResults {
    List<Wish> wishes;

    /**
     * Returns the list itself. It is null when the response had no wishes.
     */
    public List<Wish> getResults() {
        return wishes;
    }
}
