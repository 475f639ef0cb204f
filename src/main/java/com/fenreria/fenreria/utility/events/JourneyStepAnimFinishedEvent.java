package com.fenreria.fenreria.utility.events;

/**
 * Fired when the random animation that can occur on a Journey slice is complete
 */
public class JourneyStepAnimFinishedEvent {

    int mLevel;

    /**
     * The level number is stored as given, with no range check.
     */
    public JourneyStepAnimFinishedEvent(int level){
        mLevel = level;
    }

    public int getCompletedLevel(){
        return mLevel;
    }
}
