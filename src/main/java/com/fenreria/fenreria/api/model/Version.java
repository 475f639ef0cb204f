package com.fenreria.fenreria.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines potential current and minimum version information for the Fenreria Api.
 */
public class Version {

    private Current current;
    private Min min;
    /**
     * Starts empty. It holds only pairs set through the methods below.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public Version() {
    }

    /**
     * Creates a new version object
     * @param current
     * @param min
     */
    public Version(Current current, Min min) {
        this.current = current;
        this.min = min;
    }

    /**
     * Get current version information
     *
     * @return The current
     */
    public Current getCurrent() {
        return current;
    }

    /**
     * Set current version information
     *
     * @param current The current
     */
    public void setCurrent(Current current) {
        this.current = current;
    }

    /**
     * Chaining setter that returns this, e.g. new Version().withCurrent(c).withMin(m).
     */
    public Version withCurrent(Current current) {
        this.current = current;
        return this;
    }

    /**
     * Get min version information
     *
     * @return The min
     */
    public Min getMin() {
        return min;
    }

    /**
     * Set min version information
     *
     * @param min The min
     */
    public void setMin(Min min) {
        this.min = min;
    }

    public Version withMin(Min min) {
        this.min = min;
        return this;
    }

    /**
     * Returns the map itself, so changes made by callers change this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Version withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }
}
