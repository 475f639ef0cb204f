/*
 * Auth providers, mapped to and from their lowercase names by Gson through @SerializedName and by
 * fromString.
 */
package com.fenreria.fenreria.api.util;

import com.google.gson.annotations.SerializedName;

public enum AuthService {

    @SerializedName("email")
    Email ("email"),
    @SerializedName("facebook")
    Facebook ("facebook"),
    @SerializedName("google")
    Google ("google");

    private String text;

    AuthService(String _text) {
        text = _text;
    }

    /**
     * Matches without regard to case, so "FACEBOOK" returns Facebook; null or an unknown name
     * throws IllegalArgumentException instead of returning null.
     */
    public static AuthService fromString(String text) {
        if (text != null) {
            for (AuthService t : AuthService.values()) {
                if (text.equalsIgnoreCase(t.getText())) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text '" + text + "' found!");
    }

    public String getText() {
        return text;
    }
}
