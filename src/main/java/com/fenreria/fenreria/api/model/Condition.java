package com.fenreria.fenreria.api.model;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;
import com.fenreria.fenreria.R;

/**
 * This enum maps the lowercase version of the {@link Condition} of an Item to the hardcoded
 * variable it is represented by in the code.
 * <p>
 * If a {@link Condition#getText()} String is null it has a default value of null,
 * otherwise it will have the lowercase value of the textual representation.
 */
public enum Condition {
    None(null),
    @SerializedName(value = "broken") Broken("broken"),
    @SerializedName(value = "used") Used("used"),
    @SerializedName(value = "like_new") LikeNew("like_new"),
    @SerializedName(value = "new") New("new");

    private String text;

    Condition(String text) {
        this.text = text;
    }

    /**
     * Attempts to parse a String that maps to a Condition. A String will match to a Condition when
     * {@link String#equalsIgnoreCase(String)} is true.
     *
     * @param text The String representation of the {@link Condition}.
     * @return The matching {@link Condition} or the {@link Condition#None} if the parsing failed.
     */
    public static Condition fromString(String text) {
        if (text != null) {
            for (Condition condition : Condition.values()) {
                // equalsIgnoreCase(null) is false, so None is skipped here. "LIKE_NEW" matches
                // LikeNew, but "like new" or "likenew" do not.
                if (text.equalsIgnoreCase(condition.getText())) {
                    return condition;
                }
            }
        }
        // A null, empty or unrecognised string all end up as None.
        return Condition.None;
    }

    /**
     * Converts a Condition into a human readable string.
     *
     * @param context The {@link Context} for retrieving string resources.
     * @return A human readable String, or null for {@link Condition#None}.
     */
    public String getAsPlaintext(Context context) {
        String plaintext = null;

        Resources res = context.getResources();
        // A constant without a case here returns null, the same as None.
        switch (this){
            case None:
                //nothing to set with null
                break;
            case Broken:
                plaintext = res.getString(R.string.item_condition_broken);
                break;
            case Used:
                plaintext = res.getString(R.string.item_condition_used);
                break;
            case LikeNew:
                plaintext = res.getString(R.string.item_condition_likenew);
                break;
            case New:
                plaintext = res.getString(R.string.item_condition_new);
                break;
        }
        return  plaintext;
    }

    /**
     * @return The String representation of the Condition.
     */
    public String getText() {
        return text;
    }
}
