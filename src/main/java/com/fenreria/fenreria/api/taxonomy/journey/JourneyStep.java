/*
 * Base journey step carrying only the visibility flag, which JourneyStepAdapter sets from the
 * outer JSON object.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

public class JourneyStep {

    private boolean mIsVisible;

    // Base Setters and Getters
    public boolean isVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean visible) {
        mIsVisible = visible;
    }

}
