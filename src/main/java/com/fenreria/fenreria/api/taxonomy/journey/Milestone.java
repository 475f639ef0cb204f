/*
 * Milestone step filled from a journey step's "attributes" object and exposed read-only. It pairs
 * a giveCount with banner content, with journey texts for the locked and unlocked states, and with
 * an unlock animation value; any absent field stays null or 0.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

public class Milestone extends JourneyStep {

    int giveCount;
    String name;
    String bannerImageUrl;
    String bannerText;
    String journeyTextLocked;
    String journeyTextUnlocked;
    String journeyUnlockAnimation;

    public int getGiveCount() {
        return giveCount;
    }

    public String getName() {
        return name;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getJourneyTextLocked() {
        return journeyTextLocked;
    }

    public String getJourneyTextUnlocked() {
        return journeyTextUnlocked;
    }

    public String getJourneyUnlockAnimation() {
        return journeyUnlockAnimation;
    }
}
