package com.fenreria.fenreria.utility.events;

/**
 * Fired when the level up animation has finished
 */
public class LevelUpAnimationFinishedEvent {

    int mLevel;

    /**
     * The completed level number is stored as given, with no range check.
     */
    public LevelUpAnimationFinishedEvent(int level){
        mLevel = level;
    }

    public int getCompletedLevel(){
        return mLevel;
    }

}
