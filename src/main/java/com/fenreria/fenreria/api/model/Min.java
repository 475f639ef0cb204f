package com.fenreria.fenreria.api.model;

/**
 * Minimum app version the Api accepts, e.g. {"version":"2.3.1"}. TaxonomyManager splits it on
 * dots.
 */
public class Min {

    private String version;

    /**
     * No args constructor for use in serialization
     *
     */
    public Min() {
    }

    /**
     *
     * @return
     *     The dotted version string
     */
    public String getVersion() {
        return version;
    }
}
