/*
 * Level step whose fields come from a journey step's "attributes" object through
 * JourneyStepAdapter and are exposed only through getters. Fields absent from the JSON stay null,
 * or 0 for giveCount. There are separate title and subtitle texts for the locked and unlocked
 * states, plus banner, icon and perks content.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

public class Level extends JourneyStep {

    String name;
    int giveCount;
    String bannerImageUrl;
    String bannerText;
    String iconImageUrl;
    String titleLocked;
    String subtitleLocked;
    String titleUnlocked;
    String subtitleUnlocked;
    String perksTitle;
    String perks;

    public String getName() {
        return name;
    }

    public int getGiveCount() {
        return giveCount;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getTitleLocked() {
        return titleLocked;
    }

    public String getSubtitleLocked() {
        return subtitleLocked;
    }

    public String getTitleUnlocked() {
        return titleUnlocked;
    }

    public String getSubtitleUnlocked() {
        return subtitleUnlocked;
    }

    public String getPerksTitle() {
        return perksTitle;
    }

    public String getPerks() {
        return perks;
    }
}
