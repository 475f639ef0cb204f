/*
 * Wraps a raw, untyped list of feedback samples returned by getResults.
 */
package com.fenreria.fenreria.api.model;

import java.util.ArrayList;

public class FeedbackSamples {

    ArrayList feedbackSamples;

    public ArrayList getResults() {
        return feedbackSamples;
    }
}
