/*
 * Maps pricing-strategy text to constants, falling back to Unknown.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

public enum PricingStrategy {
    Unknown(null),
    @SerializedName("fenreria") Fenreria("fenreria"),
    @SerializedName("user") User("user");

    private String text;

    private PricingStrategy(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive match, so "Fenreria" gives Fenreria; null or unmatched text gives Unknown,
     * whose null text never matches.
     */
    public static PricingStrategy fromString(String text) {
        if (text != null) {
            for (PricingStrategy b : PricingStrategy.values()) {
                if (text.equalsIgnoreCase(b.getText())) {
                    return b;
                }
            }
        }
        return Unknown;
    }

    public String getText() {
        return this.text;
    }
}
