package com.fenreria.fenreria.api.model;

/**
 * This class holds the result of a wish estimate check
 */
public class WishEstimateResult {
    /**
     * Kept as the string sent by the server.
     */
    String estimate;

    public String getEstimate() {
        return estimate;
    }
}
