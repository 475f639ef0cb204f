/*
 * Holds suggestion text and an integer score in package-private fields that are exposed through
 * getters only.
 */
package com.fenreria.fenreria.utility.search;

public class AutocompleteSuggestion {
    String text;
    int score;

    public String getText() {
        return text;
    }

    public int getScore() {
        return score;
    }
}
