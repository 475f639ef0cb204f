package com.fenreria.fenreria.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Wish is a class for holding the results from a wish call to the manager
 */
public class Wish {
    String uid;

    List<WishAttribute> attributes;
    List<String> displayValues;

    Posting claimedMerchandise;
    List<Posting> suggestedMerchandise;

    public String getUid() {
        return uid;
    }

    /**
     * Returns a new list, so callers cannot change the stored display values.
     */
    public List<String> getDisplayValues() {
        List<String> display = new ArrayList<>();

        if(displayValues != null) {
            display.addAll(displayValues);
        }

        return display;
    }

    /**
     * Returns a copy of the attributes, for the same reason as above.
     */
    public List<WishAttribute> getWishAttributes() {
        List<WishAttribute> results = new ArrayList<>();

        if(attributes != null) {
            results.addAll(attributes);
        }

        return results;
    }

    public Posting getClaimedMerchandise() {
        return claimedMerchandise;
    }

    /**
     * Gives an empty list rather than null when there are no suggestions.
     */
    public List<Posting> getSuggestedMerchandise() {
        List<Posting> results = new ArrayList<>();

        if(suggestedMerchandise != null) {
            results.addAll(suggestedMerchandise);
        }

        return results;
    }

    /**
     * A null field in result keeps the current value, so a partial response does not erase data
     * already held.
     */
    void updateWithResults(Wish result) {
        // Update all the fields if there are values to update them with
        if (result != null) {
            // Display values and suggestions take result's list itself. Attributes are copied
            // instead.
            displayValues = (result.displayValues == null) ? displayValues : result.displayValues;

            // Wish attributes are replaced with a copy of the new list
            if (result.attributes != null) {
                attributes = new ArrayList<>();
                attributes.addAll(result.attributes);
            }
            claimedMerchandise = (result.claimedMerchandise == null) ? claimedMerchandise : result.claimedMerchandise;
            suggestedMerchandise = (result.suggestedMerchandise == null) ? suggestedMerchandise : result.suggestedMerchandise;
        }
    }
}
