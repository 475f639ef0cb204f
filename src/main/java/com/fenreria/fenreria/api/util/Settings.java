/*
 * Wraps a Settings_ object. process copies its version, title length limit, background and
 * referral image URLs, starting YRD amount, share texts, features and post-first values into the
 * TaxonomyManager singleton. process needs settings and its copy object to be non-null.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.TaxonomyManager;

public class Settings {

    private Settings_ settings;

    public void process(){
        TaxonomyManager.getInstance().setVersionData(settings.getVersion());
        TaxonomyManager.getInstance().setMaxItemTitleLength(settings.getMaxItemTitleLength());
        TaxonomyManager.getInstance().setDefaultBackgroundURL(settings.getSettingKeyDefaultBackgroundPictureURL());
        TaxonomyManager.getInstance().setProBackgroundURLs(settings.getSettingKeyDefaultProBackgroundPictureURLs());
        TaxonomyManager.getInstance().setStartingYrdAmount(settings.getSettingKeyStartingYrdAmount());
        TaxonomyManager.getInstance().setInviteBackgroundURL(settings.getSettingKeyReferralImageUrl());
        // Reads the copy object four times, once for each share text, in the order Facebook,
        // email, SMS, Twitter.
        TaxonomyManager.getInstance().setInviteCopy(settings.getCopy().getFacebookShare(),settings.getCopy().getEmailShare(),settings.getCopy().getSmsShare(),settings.getCopy().getTwitterShare());
        TaxonomyManager.getInstance().setFeatures(settings.getFeatures());
        TaxonomyManager.getInstance().setPostFirstUrls(settings.getPostFirstUrls());
        TaxonomyManager.getInstance().setPostFirstExpirationDays(settings.getPostFirstExpirationDays());
    }

    /**
     * No args constructor for use in serialization
     */
    public Settings() {
    }

    public Settings(Settings_ settings) {
        this.settings = settings;
    }

    /**
     *
     * @return
     * The settings
     */
    public Settings_ getSettings() {
        return settings;
    }

    /**
     *
     * @param settings
     * The settings
     */
    public void setSettings(Settings_ settings) {
        this.settings = settings;
    }

    /**
     * Sets the wrapped object and returns this, so the call can be chained.
     */
    public Settings withSettings(Settings_ settings) {
        this.settings = settings;
        return this;
    }
}
