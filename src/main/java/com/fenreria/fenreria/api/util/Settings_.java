/*
 * Holds one block of client settings as plain mutable fields: string URLs, a list of URLs, several
 * Integer limits, counts and durations, nested Version, Copy, ImageUrls and Features objects, and
 * a sorted string-to-string map. Each field can be written three ways: through the full
 * constructor, through a void setter, or through a with-method that returns the same instance so
 * calls can chain. Getters hand back the stored reference directly. No method validates, defaults
 * or copies anything, so callers share whatever objects they pass in or read out, and any field
 * they leave untouched stays at its initial value.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.model.Copy;
import com.fenreria.fenreria.api.model.Features;
import com.fenreria.fenreria.api.model.ImageUrls;
import com.fenreria.fenreria.api.model.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Settings for client settings
 */
public class Settings_ {
    /**
     * Like every field without an initializer here, this one is null until a constructor argument,
     * setter or with-method assigns it.
     */
    private String SettingKeyDefaultBackgroundPictureURL;
    /**
     * Integer rather than int, so an absent value stays null; assigning it to an int unboxes it
     * and throws NullPointerException when it is null. The same holds for each Integer field in
     * this class.
     */
    private Integer SettingKeyStartingYrdAmount;
    private String SettingKeyReferralImageUrl;
    /**
     * Starts as an empty ArrayList, so an instance built with the no-args constructor returns an
     * empty list rather than null. The full constructor, the setter and the with-method replace it
     * with the caller's list, which may itself be null.
     */
    private List<String> SettingKeyDefaultProBackgroundPictureURLs = new ArrayList<>();
    private Integer maxItemTitleLength;
    private Integer maxPostingPriceYrd;
    private Integer justInItemTagDurationSeconds;
    private Integer estimatedDeliveryDays;
    /**
     * The four nested model objects below have no default and stay null until set; callers reading
     * them must expect null on a partly filled instance.
     */
    private Version version;
    private Copy copy;
    private ImageUrls imageUrls;
    private Features features;
    /**
     * TreeMap keeps its keys in ascending natural String order, so iterating it gives the same
     * sorted order every time. Like the list above, it starts empty and is replaced wholesale, not
     * merged, by the constructor, setter or with-method.
     */
    private TreeMap<String, String> postFirstUrls = new TreeMap<String, String>();
    /**
     * Another nullable Integer; nothing in this class links it to postFirstUrls or checks its
     * range.
     */
    private Integer postFirstExpirationDays;


    /**
     * No args constructor
     */
    public Settings_() {
    }

    /**
     * @param maxPostingPriceYrd
     * @param SettingKeyReferralImageUrl
     * @param maxItemTitleLength
     * @param justInItemTagDurationSeconds
     * @param SettingKeyDefaultProBackgroundPictureURLs
     * @param SettingKeyStartingYrdAmount
     * @param SettingKeyDefaultBackgroundPictureURL
     * @param estimatedDeliveryDays
     * @param version
     * @param copy
     * @param imageUrls
     * @param features
     * @param postFirstUrls
     * @param postFirstExpirationDays
     */
    public Settings_(String SettingKeyDefaultBackgroundPictureURL, Integer SettingKeyStartingYrdAmount,
                    String SettingKeyReferralImageUrl, List<String> SettingKeyDefaultProBackgroundPictureURLs, Integer maxItemTitleLength,
                    Integer maxPostingPriceYrd, Integer justInItemTagDurationSeconds, Integer estimatedDeliveryDays,
                    Version version, Copy copy, ImageUrls imageUrls, Features features, TreeMap<String, String> postFirstUrls,
                    Integer postFirstExpirationDays) {
        // Every argument is stored by reference, with no null check and no copy. The empty
        // defaults for the list and the map are discarded, so passing null for either leaves that
        // field null. Later changes the caller makes to the passed list or map also show through
        // this object.
        this.SettingKeyDefaultBackgroundPictureURL = SettingKeyDefaultBackgroundPictureURL;
        this.SettingKeyStartingYrdAmount = SettingKeyStartingYrdAmount;
        this.SettingKeyReferralImageUrl = SettingKeyReferralImageUrl;
        // The caller's list becomes this object's list; the two are the same instance from here
        // on.
        this.SettingKeyDefaultProBackgroundPictureURLs = SettingKeyDefaultProBackgroundPictureURLs;
        this.maxItemTitleLength = maxItemTitleLength;
        this.maxPostingPriceYrd = maxPostingPriceYrd;
        this.justInItemTagDurationSeconds = justInItemTagDurationSeconds;
        this.estimatedDeliveryDays = estimatedDeliveryDays;
        this.version = version;
        this.copy = copy;
        this.imageUrls = imageUrls;
        this.features = features;
        // Same sharing as the list: the caller's TreeMap is kept as is.
        this.postFirstUrls = postFirstUrls;
        this.postFirstExpirationDays = postFirstExpirationDays;
    }

    /**
     * @return The SettingKeyDefaultBackgroundPictureURL
     */
    public String getSettingKeyDefaultBackgroundPictureURL() {
        return SettingKeyDefaultBackgroundPictureURL;
    }

    /**
     * @param SettingKeyDefaultBackgroundPictureURL The SettingKeyDefaultBackgroundPictureURL
     */
    public void setSettingKeyDefaultBackgroundPictureURL(String SettingKeyDefaultBackgroundPictureURL) {
        this.SettingKeyDefaultBackgroundPictureURL = SettingKeyDefaultBackgroundPictureURL;
    }

    /**
     * Performs the same assignment as the setter but returns this, so several with-calls can chain
     * on one instance. For example, new
     * Settings_().withMaxItemTitleLength(80).withEstimatedDeliveryDays(5) yields one object with
     * both fields set and every other field at its default.
     */
    public Settings_ withSettingKeyDefaultBackgroundPictureURL(String SettingKeyDefaultBackgroundPictureURL) {
        this.SettingKeyDefaultBackgroundPictureURL = SettingKeyDefaultBackgroundPictureURL;
        return this;
    }

    /**
     * @return The SettingKeyStartingYrdAmount
     */
    public Integer getSettingKeyStartingYrdAmount() {
        return SettingKeyStartingYrdAmount;
    }

    /**
     * @param SettingKeyStartingYrdAmount The SettingKeyStartingYrdAmount
     */
    public void setSettingKeyStartingYrdAmount(Integer SettingKeyStartingYrdAmount) {
        this.SettingKeyStartingYrdAmount = SettingKeyStartingYrdAmount;
    }

    /**
     * Accepts null like the setter does; no bound is checked on the amount.
     */
    public Settings_ withSettingKeyStartingYrdAmount(Integer SettingKeyStartingYrdAmount) {
        this.SettingKeyStartingYrdAmount = SettingKeyStartingYrdAmount;
        return this;
    }

    /**
     * @return The SettingKeyReferralImageUrl
     */
    public String getSettingKeyReferralImageUrl() {
        return SettingKeyReferralImageUrl;
    }

    /**
     * @param SettingKeyReferralImageUrl The SettingKeyReferralImageUrl
     */
    public void setSettingKeyReferralImageUrl(String SettingKeyReferralImageUrl) {
        this.SettingKeyReferralImageUrl = SettingKeyReferralImageUrl;
    }

    public Settings_ withSettingKeyReferralImageUrl(String SettingKeyReferralImageUrl) {
        this.SettingKeyReferralImageUrl = SettingKeyReferralImageUrl;
        return this;
    }

    /**
     * @return The SettingKeyDefaultProBackgroundPictureURLs
     */
    public List<String> getSettingKeyDefaultProBackgroundPictureURLs() {
        // Returns the live list, not a copy, so adding to or clearing the result changes this
        // object's state.
        return SettingKeyDefaultProBackgroundPictureURLs;
    }

    /**
     * @param SettingKeyDefaultProBackgroundPictureURLs The SettingKeyDefaultProBackgroundPictureURLs
     */
    public void setSettingKeyDefaultProBackgroundPictureURLs(List<String> SettingKeyDefaultProBackgroundPictureURLs) {
        // Replaces the whole list reference; the old list is not cleared or merged into the new
        // one.
        this.SettingKeyDefaultProBackgroundPictureURLs = SettingKeyDefaultProBackgroundPictureURLs;
    }

    /**
     * Chaining variant of the setter above, with the same by-reference behaviour.
     */
    public Settings_ withSettingKeyDefaultProBackgroundPictureURLs(List<String> SettingKeyDefaultProBackgroundPictureURLs) {
        this.SettingKeyDefaultProBackgroundPictureURLs = SettingKeyDefaultProBackgroundPictureURLs;
        return this;
    }

    /**
     * @return The maxItemTitleLength
     */
    public Integer getMaxItemTitleLength() {
        return maxItemTitleLength;
    }

    /**
     * @param maxItemTitleLength The maxItemTitleLength
     */
    public void setMaxItemTitleLength(Integer maxItemTitleLength) {
        this.maxItemTitleLength = maxItemTitleLength;
    }

    /**
     * Stores the limit only; nothing in this class enforces it against any title.
     */
    public Settings_ withMaxItemTitleLength(Integer maxItemTitleLength) {
        this.maxItemTitleLength = maxItemTitleLength;
        return this;
    }

    /**
     * @return The maxPostingPriceYrd
     */
    public Integer getMaxPostingPriceYrd() {
        return maxPostingPriceYrd;
    }

    /**
     * @param maxPostingPriceYrd The maxPostingPriceYrd
     */
    public void setMaxPostingPriceYrd(Integer maxPostingPriceYrd) {
        this.maxPostingPriceYrd = maxPostingPriceYrd;
    }

    public Settings_ withMaxPostingPriceYrd(Integer maxPostingPriceYrd) {
        this.maxPostingPriceYrd = maxPostingPriceYrd;
        return this;
    }

    /**
     * @return The justInItemTagDurationSeconds
     */
    public Integer getJustInItemTagDurationSeconds() {
        return justInItemTagDurationSeconds;
    }

    /**
     * @param justInItemTagDurationSeconds The justInItemTagDurationSeconds
     */
    public void setJustInItemTagDurationSeconds(Integer justInItemTagDurationSeconds) {
        this.justInItemTagDurationSeconds = justInItemTagDurationSeconds;
    }

    /**
     * The value is stored as given; whatever unit the name suggests, no conversion happens here.
     */
    public Settings_ withJustInItemTagDurationSeconds(Integer justInItemTagDurationSeconds) {
        this.justInItemTagDurationSeconds = justInItemTagDurationSeconds;
        return this;
    }

    /**
     * @return The estimatedDeliveryDays
     */
    public Integer getEstimatedDeliveryDays() {
        return estimatedDeliveryDays;
    }

    /**
     * @param estimatedDeliveryDays The estimatedDeliveryDays
     */
    public void setEstimatedDeliveryDays(Integer estimatedDeliveryDays) {
        this.estimatedDeliveryDays = estimatedDeliveryDays;
    }

    public Settings_ withEstimatedDeliveryDays(Integer estimatedDeliveryDays) {
        this.estimatedDeliveryDays = estimatedDeliveryDays;
        return this;
    }

    /**
     * @return The version
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @param version The version
     */
    public void setVersion(Version version) {
        this.version = version;
    }

    public Settings_ withVersion(Version version) {
        this.version = version;
        return this;
    }

    /**
     * @return The copy
     */
    public Copy getCopy() {
        return copy;
    }

    /**
     * @param copy The copy
     */
    public void setCopy(Copy copy) {
        this.copy = copy;
    }

    public Settings_ withCopy(Copy copy) {
        this.copy = copy;
        return this;
    }

    /**
     * @return The imageUrls
     */
    public ImageUrls getImageUrls() {
        return imageUrls;
    }

    /**
     * @param imageUrls The imageUrls
     */
    public void setImageUrls(ImageUrls imageUrls) {
        this.imageUrls = imageUrls;
    }

    public Settings_ withImageUrls(ImageUrls imageUrls) {
        this.imageUrls = imageUrls;
        return this;
    }

    /**
     * @return The features
     */
    public Features getFeatures() {
        return features;
    }

    /**
     * @param features The features
     */
    public void setFeatures(Features features) {
        this.features = features;
    }

    public Settings_ withFeatures(Features features) {
        this.features = features;
        return this;
    }

    /**
     * @return The postFirstUrls
     */
    public TreeMap<String, String> getPostFirstUrls() {
        // Returns the live TreeMap, so a put on the result changes this object and keeps sorted
        // key order.
        return postFirstUrls;
    }

    /**
     * @param postFirstUrls The postFirstUrls
     */
    public void setPostFirstUrls(TreeMap<String, String> postFirstUrls) {
        // The caller's map is stored as is; passing null removes the empty default.
        this.postFirstUrls = postFirstUrls;
    }

    public Settings_ withPostFirstUrls(TreeMap<String, String> postFirstUrls) {
        this.postFirstUrls = postFirstUrls;
        return this;
    }

    /**
     * @return The postFirstExpirationDays
     */
    public Integer getPostFirstExpirationDays() {
        return postFirstExpirationDays;
    }

    /**
     * @param postFirstExpirationDays The postFirstExpirationDays
     */
    public void setPostFirstExpirationDays(Integer postFirstExpirationDays) {
        this.postFirstExpirationDays = postFirstExpirationDays;
    }

    /**
     * The last chaining method; each with-method returns this, so the instance can be built fully
     * in one expression.
     */
    public Settings_ withPostFirstExpirationDays(Integer postFirstExpirationDays) {
        this.postFirstExpirationDays = postFirstExpirationDays;
        return this;
    }
}
