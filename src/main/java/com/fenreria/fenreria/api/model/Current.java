package com.fenreria.fenreria.api.model;

/**
 * Current app version the Api knows, e.g. {"version":"2.4.0"}. Nothing reads it yet.
 */
public class Current {

    private String version;

    /**
     * No args constructor for use in serialization
     *
     */
    public Current() {
    }
}
