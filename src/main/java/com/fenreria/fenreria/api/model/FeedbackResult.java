/*
 * Posts the review results as a FeedbackEvent through the EventManager singleton first, then lets
 * the data object, when present, run its own process step.
 */
package com.fenreria.fenreria.api.model;

import com.fenreria.fenreria.api.util.ApiDataObject;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.FeedbackEvent;

import java.util.List;

public class FeedbackResult {

    List<Review> results;
    ApiDataObject data;

    public void process() {
        EventManager.getInstance().postEvent(new FeedbackEvent(results));
        if (data != null) {
            data.process();
        }
    }
}
