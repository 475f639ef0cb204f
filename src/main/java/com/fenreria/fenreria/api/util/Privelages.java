package com.fenreria.fenreria.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission flags for the user, filled by serialization.
 */
public class Privelages {

    /**
     * Boolean, so each flag is null when absent. Unboxing without a check throws.
     */
    private Boolean allowVerifiedActions;
    /**
     * Can toggle background picture.
     */
    private Boolean allowBackgroundPhoto;
    /**
     * Can view items others are using.
     */
    private Boolean allowViewOthersInUse;
    private Boolean allowExpandedItemDetail;
    /**
     * Holds keys not mapped to a field.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     */
    public Privelages() {
    }

    /**
     *
     * @param allowVerifiedActions The allowVerifiedActions
     * @param allowBackgroundPhoto Can toggle background picture.
     * @param allowViewOthersInUse Can view items others are using.
     * @param allowExpandedItemDetail The allowExpandedItemDetail
     */
    public Privelages(Boolean allowVerifiedActions, Boolean allowBackgroundPhoto, Boolean allowViewOthersInUse, Boolean allowExpandedItemDetail) {
        this.allowVerifiedActions = allowVerifiedActions;
        this.allowBackgroundPhoto = allowBackgroundPhoto;
        this.allowViewOthersInUse = allowViewOthersInUse;
        this.allowExpandedItemDetail = allowExpandedItemDetail;
    }

    /**
     * @return The allowVerifiedActions
     */
    public Boolean getAllowVerifiedActions() {
        return allowVerifiedActions;
    }

    /**
     * @param allowVerifiedActions The allowVerifiedActions
     */
    public void setAllowVerifiedActions(Boolean allowVerifiedActions) {
        this.allowVerifiedActions = allowVerifiedActions;
    }

    /**
     * The with* methods change this object and return it for chaining. They do not copy.
     */
    public Privelages withAllowVerifiedActions(Boolean allowVerifiedActions) {
        this.allowVerifiedActions = allowVerifiedActions;
        return this;
    }

    /**
     * Can toggle background picture.
     *
     * @return The allowBackgroundPhoto
     */
    public Boolean getAllowBackgroundPhoto() {
        return allowBackgroundPhoto;
    }

    /**
     * Can toggle background picture.
     *
     * @param allowBackgroundPhoto The allowBackgroundPhoto
     */
    public void setAllowBackgroundPhoto(Boolean allowBackgroundPhoto) {
        this.allowBackgroundPhoto = allowBackgroundPhoto;
    }

    public Privelages withAllowBackgroundPhoto(Boolean allowBackgroundPhoto) {
        this.allowBackgroundPhoto = allowBackgroundPhoto;
        return this;
    }

    /**
     * Can view items others are using.
     *
     * @return The allowViewOthersInUse
     */
    public Boolean getAllowViewOthersInUse() {
        return allowViewOthersInUse;
    }

    /**
     * Can view items others are using.
     *
     * @param allowViewOthersInUse The allowViewOthersInUse
     */
    public void setAllowViewOthersInUse(Boolean allowViewOthersInUse) {
        this.allowViewOthersInUse = allowViewOthersInUse;
    }

    public Privelages withAllowViewOthersInUse(Boolean allowViewOthersInUse) {
        this.allowViewOthersInUse = allowViewOthersInUse;
        return this;
    }

    /**
     * @return The allowExpandedItemDetail
     */
    public Boolean getAllowExpandedItemDetail() {
        return allowExpandedItemDetail;
    }

    /**
     * @param allowExpandedItemDetail The allowExpandedItemDetail
     */
    public void setAllowExpandedItemDetail(Boolean allowExpandedItemDetail) {
        this.allowExpandedItemDetail = allowExpandedItemDetail;
    }

    public Privelages withAllowExpandedItemDetail(Boolean allowExpandedItemDetail) {
        this.allowExpandedItemDetail = allowExpandedItemDetail;
        return this;
    }

    /**
     * Returns the live map, so changes made by the caller show up here.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Privelages withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }
}
