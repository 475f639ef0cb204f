/*
 * Maps price-strategy text to constants, with None as the fallback.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

public enum PriceStrategy {
    None(null),
    @SerializedName("user") User("user"),
    @SerializedName("fenreria") Fenreria("fenreria");

    private String text;

    private PriceStrategy(String text) {
        this.text = text;
    }

    /**
     * Compares ignoring case, so "USER" gives User; null or unknown text gives None, whose own
     * null text never matches.
     */
    public static PriceStrategy fromString(String text) {
        if (text != null) {
            for (PriceStrategy b : PriceStrategy.values()) {
                if (text.equalsIgnoreCase(b.getText())) {
                    return b;
                }
            }
        }
        return None;
    }

    public String getText() {
        return this.text;
    }
}
