/*
 * Replaces the journey held by TaxonomyManager with these steps and then announces the change.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.JourneyUpdatedEvent;

public class JourneyResult {

    JourneyStep[] taxonomy;

    /**
     * Clears first, then adds each step in array order, so the stored journey matches this result
     * exactly; taxonomy must be non-null, because the loop runs after the clear.
     */
    public void process() {
        TaxonomyManager.getInstance().clearJourney();
        for (JourneyStep step : taxonomy) {
            TaxonomyManager.getInstance().addJourneyStep(step);
        }

        // Fire off Journey Updated event
        EventManager.getInstance().postEvent(new JourneyUpdatedEvent());
    }

}
