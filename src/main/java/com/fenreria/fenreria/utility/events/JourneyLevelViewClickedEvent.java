package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.taxonomy.journey.Level;

/**
 * Fired when a level view in the journey is clicked
 */
public class JourneyLevelViewClickedEvent {

    Level mLevel;

    /**
     * Stores the clicked level reference as given; null is not rejected.
     */
    public JourneyLevelViewClickedEvent(Level level) {
        mLevel = level;
    }

    public Level getLevel() {
        return mLevel;
    }

}
