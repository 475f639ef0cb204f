package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum UserLevel implements Serializable {
    /**
     * None has null text, so fromString never matches it. It is only the fallback.
     */
    None(null),
    @SerializedName("reuser")
    Reuser("reuser"),
    @SerializedName("star")
    Star("star"),
    @SerializedName("pro")
    Pro("pro");

    private String text;

    UserLevel(String text) {
        this.text = text;
    }

    /**
     * Conversion method to return a UserLevel for a given string. If the string matches none of the
     * known types, then the None type will be returned.
     * @param type The string representation of the user level
     * @return The object representation of the user level
     */
    public static UserLevel fromString(String type) {
        if (type != null) {
            for (UserLevel t : UserLevel.values()) {
                // Case-insensitive, so "STAR" gives Star.
                if (type.equalsIgnoreCase(t.getText())) {
                    return t;
                }
            }
        }

        // Reached for null input and for any unknown string.
        return None;
    }

    public String getText() {
        return this.text;
    }
}
