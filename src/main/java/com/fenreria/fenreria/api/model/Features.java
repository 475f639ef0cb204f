/*
 * Holds a top brands flag and a promotional banner, plus a map of any extra properties. Each field
 * has a setter and a with method that sets it and returns this object for chaining; no value is
 * checked.
 */
package com.fenreria.fenreria.api.model;

import java.util.HashMap;
import java.util.Map;

public class Features {

    /**
     * Boxed, so it stays null until set, which is distinct from false.
     */
    private Boolean topBrands;
    private PromotionalBanner promotionalBanner;
    /**
     * Starts empty per instance; putting an existing name replaces its value.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public Features() {
    }

    /**
     * 
     * @param topBrands
     * @param promotionalBanner
     */
    public Features(Boolean topBrands, PromotionalBanner promotionalBanner) {
        // Both values are stored as given, including null.
        this.topBrands = topBrands;
        this.promotionalBanner = promotionalBanner;
    }

    /**
     * 
     * @return
     *     The topBrands
     */
    public Boolean getTopBrands() {
        return topBrands;
    }

    /**
     * 
     * @param topBrands
     *     The top_brands
     */
    public void setTopBrands(Boolean topBrands) {
        this.topBrands = topBrands;
    }

    public Features withTopBrands(Boolean topBrands) {
        this.topBrands = topBrands;
        return this;
    }

    /**
     * 
     * @return
     *     The promotionalBanner
     */
    public PromotionalBanner getPromotionalBanner() {
        return promotionalBanner;
    }

    /**
     * 
     * @param promotionalBanner
     *     The promotional_banner
     */
    public void setPromotionalBanner(PromotionalBanner promotionalBanner) {
        this.promotionalBanner = promotionalBanner;
    }

    public Features withPromotionalBanner(PromotionalBanner promotionalBanner) {
        this.promotionalBanner = promotionalBanner;
        return this;
    }

    /**
     * Returns the live map, not a copy, so caller changes affect this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Features withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
