/*
 * Holds two credit counts and a map of extra named values. Plain setters sit beside with-methods
 * that set a value and return the same object, so calls can be chained.
 */
package com.fenreria.fenreria.api.util;

import java.util.HashMap;
import java.util.Map;

public class Promos {

    /**
     * Integer rather than int, so an unset count stays null.
     */
    private Integer shippingCreditCount;
    private Integer serviceCreditCount;
    /**
     * Created empty with the object, so adding properties works after the no-arg constructor; the
     * getter returns this live map, so changes made to it show in the object.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     */
    public Promos() {
    }

    public Promos(Integer shippingCreditCount, Integer serviceCreditCount) {
        this.shippingCreditCount = shippingCreditCount;
        this.serviceCreditCount = serviceCreditCount;
    }

    /**
     *
     * @return
     * The shippingCreditCount
     */
    public Integer getShippingCreditCount() {
        return shippingCreditCount;
    }

    /**
     *
     * @param shippingCreditCount
     * The shippingCreditCount
     */
    public void setShippingCreditCount(Integer shippingCreditCount) {
        this.shippingCreditCount = shippingCreditCount;
    }

    /**
     * Same as the setter but returns this, so new
     * Promos().withShippingCreditCount(2).withServiceCreditCount(1) sets both counts.
     */
    public Promos withShippingCreditCount(Integer shippingCreditCount) {
        this.shippingCreditCount = shippingCreditCount;
        return this;
    }

    /**
     *
     * @return
     * The serviceCreditCount
     */
    public Integer getServiceCreditCount() {
        return serviceCreditCount;
    }

    /**
     *
     * @param serviceCreditCount
     * The serviceCreditCount
     */
    public void setServiceCreditCount(Integer serviceCreditCount) {
        this.serviceCreditCount = serviceCreditCount;
    }

    public Promos withServiceCreditCount(Integer serviceCreditCount) {
        this.serviceCreditCount = serviceCreditCount;
        return this;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Putting a name that is already present replaces its earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Promos withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }
}
