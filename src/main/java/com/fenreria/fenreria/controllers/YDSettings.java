/*
 * Gson fills each field from the key named in its SerializedName annotation. Keys missing from the
 * JSON leave the field's default value: null, or 0 for maxItemTitleLength.
 */
package com.fenreria.fenreria.controllers;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Settings that come down from the server.
 */
public class YDSettings {
    @SerializedName("SettingKeyReferralImageUrl")
    public String referralImageUrl;

    @SerializedName("SettingKeyFacebookShareCopy")
    public String referralFacebookCopy;

    @SerializedName("SettingKeyTwitterShareCopy")
    public String referralTwitterCopy;

    @SerializedName("SettingKeyEmailShareCopy")
    public String referralEmailCopy;

    @SerializedName("SettingKeySMSShareCopy")
    public String referralSMSCopy;

    @SerializedName("SettingKeyDefaultBackgroundPictureURL")
    public String defaultBackgroundURL;

    @SerializedName("SettingKeyDefaultProBackgroundPictureURLs")
    public List<String> defaultProBackgroundURLs;

    @SerializedName("SettingKeyTitleMaximumLength")
    public int maxItemTitleLength;

    @SerializedName("SettingKeyTags")
    public Map<String, List<String>> settingKeyTags;

    /**
     * This field has no SerializedName, so it is read from the JSON key "version" as a map of
     * strings to strings.
     */
    public Map<String, String> version;
}
