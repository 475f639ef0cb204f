/*
 * Lists parcel sizes under their JSON names, maps raw text to a size, and gives each size a
 * localized label from Android string resources.
 */
package com.fenreria.fenreria.api.model;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;
import com.fenreria.fenreria.R;

public enum ShippingSize {
    None(null),
    @SerializedName("envelope") Envelope("envelope"),
    @SerializedName("small") Small("small"),
    @SerializedName("medium") Medium("medium");

    private String text;

    private ShippingSize(String text) {
        this.text = text;
    }

    /**
     * Matching ignores case, so "SMALL" gives Small; null or unknown text gives None, whose own
     * null text never matches.
     */
    public static ShippingSize fromString(String text) {
        if (text != null) {
            for (ShippingSize b : ShippingSize.values()) {
                if (text.equalsIgnoreCase(b.getText())) {
                    return b;
                }
            }
        }
        return None;
    }

    /**
     * Needs a Context to reach Resources; None has no label and returns null.
     */
    public String getAsPlaintext(Context context) {
        String result;
        Resources res = context.getResources();
        switch (this) {
            case Envelope:
                result = res.getString(R.string.item_size_envelope);
                break;
            case Small:
                result = res.getString(R.string.item_size_small);
                break;
            case Medium:
                result = res.getString(R.string.item_size_med);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public String getText() {
        return this.text;
    }

}
