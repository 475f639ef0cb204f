/*
 * Holds app settings from the API in memory and mirrors them in the "YDSettings" preference file.
 * processSettingsObject replaces the fields and then calls saveToSharedPreferences, while the
 * constructor calls loadFromSharedPreferences to rebuild the same fields from that file. The
 * category, subcategory, background-count, background-URL and default-background getters read the
 * preference file directly, not the in-memory fields. isLoaded and the invite, title-length and
 * version methods use the in-memory fields. The version numbers come from processVersionObject,
 * are never written to the file, and feed meetsMinimumVersion.
 */
package com.fenreria.fenreria.controllers;

import android.content.SharedPreferences;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.FenreriaApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings for the application are received from the API and stored to local
 *  preferences.
 */

public class YDSettingsManager {
    private static YDSettingsManager instance = null;

    private static final String PREFS_NAME = "YDSettings";
    private static final String PREF_PRO_BG_COUNT = "Settings.ProBGCount";
    /**
     * Formatted with a zero-based index, giving one key per pro background URL; the value under
     * PREF_PRO_BG_COUNT limits how many of these keys are read back.
     */
    private static final String PREF_PRO_BG_BASE = "Settings.ProBG%d";
    private static final String PREF_DEFAULT_BG = "Settings.DefaultBG";
    private static final String PREF_CATEGORIES = "Settings.Categories";
    /**
     * Formatted with a category name, so each category gets its own string-set key; for example,
     * "Books" becomes "Settings.Books.Subcategories".
     */
    private static final String PREF_SUBCAT_BASE = "Settings.%s.Subcategories";
    private static final String PREF_INVITE_IMAGE = "Settings.InviteUrl";
    private static final String PREF_INVITE_SMS = "Settings.SMSCopy";
    private static final String PREF_INVITE_FACEBOOK = "Settings.FacebookCopy";
    private static final String PREF_INVITE_TWITTER = "Settings.TwitterCopy";
    private static final String PREF_INVITE_EMAIL = "Settings.EmailCopy";
    private static final String PREF_ITEM_TITLE_CAP  = "Settings.MaxItemTitle";

    private String defaultBackgroundURL;
    private List<String> proBackgroundURLs;
    /**
     * Maps each category name to its subcategory list; lists from the API keep their given order,
     * while lists loaded from preferences are sorted alphabetically.
     */
    private Map<String, List<String>> categories;

    /**
     * Only processVersionObject sets these, so they stay 0 until a version string parses.
     */
    private int versionMajor, versionMinor, versionMicro;

    // social sharing
    private String mInviteBackgroundImage, mInviteTextSMS, mInviteTextFacebook, mInviteTextTwitter, mInviteTextEmail;

    // item inspection
    private int mMaxItemTitleLength;

    /**
     * Runs msg through String.format with args before logging it at error level; callers without
     * arguments pass a plain message.
     */
    private static void ErrorLog(String msg, Object... args) {
        Log.e("YDSettingsManager", String.format(msg, args));
    }

    private YDSettingsManager() {
        categories = new HashMap<>();
        proBackgroundURLs = new ArrayList<>();
        loadFromSharedPreferences();
    }

    /**
     * Builds the instance on the first call, and the constructor then reads the preference file,
     * so FenreriaApp.getAppContext() must already return a context by that point.
     */
    public static YDSettingsManager getInstance() {
        if (instance == null) {
            instance = new YDSettingsManager();
        }
        return instance;
    }

    // Parses a "major.minor.micro" version string
    public void processVersionObject(YDVersion versionObject) {
        String version = versionObject.current;

        try {
            // Tracing "2.5.1": firstIndex is 1 and lastIndex is 3, giving 2, 5 and 1. With one dot
            // the two indexes are equal and the minor substring throws; with no dot indexOf gives
            // -1 and the major substring throws. Both cases end up in the catch.
            int firstIndex = version.indexOf(".");
            int lastIndex = version.lastIndexOf(".");
            int major = Integer.parseInt(version.substring(0, firstIndex));
            int minor = Integer.parseInt(version.substring(firstIndex + 1, lastIndex));
            int micro = Integer.parseInt(version.substring(lastIndex + 1));
            // The fields are assigned only after all three parts parse, so a failed parse leaves
            // the previous version in place.
            versionMajor = major;
            versionMinor = minor;
            versionMicro = micro;
        } catch (Exception e) {
            Log.e("Settings", String.format("Error parsing version string: %s", version));
        }
    }

    /**
     * Replaces the in-memory settings with the API values and persists them at once, so the
     * preference-backed getters return the new data as soon as this returns.
     */
    public void processSettingsObject(YDSettings settingsObject) {
        // binds the data from an API call into the settings manager.

        //lists
        categories.clear();
        for (String key : settingsObject.settingKeyTags.keySet()) {
            categories.put(key, settingsObject.settingKeyTags.get(key));
        }

        proBackgroundURLs.clear();
        for(String url : settingsObject.defaultProBackgroundURLs) {
            proBackgroundURLs.add(url);
        }

        defaultBackgroundURL = settingsObject.defaultBackgroundURL;
        mInviteBackgroundImage = settingsObject.referralImageUrl;
        mInviteTextEmail = settingsObject.referralEmailCopy;
        mInviteTextFacebook = settingsObject.referralFacebookCopy;
        mInviteTextTwitter = settingsObject.referralTwitterCopy;
        mInviteTextSMS = settingsObject.referralSMSCopy;
        mMaxItemTitleLength = settingsObject.maxItemTitleLength;

        saveToSharedPreferences();
    }

    /**
     * Called from the constructor; it resets the fields and rebuilds them from the file, so a
     * missing key becomes an empty string, an empty list or 0.
     */
    private void loadFromSharedPreferences() {
        // clear the settings data for insertion
        categories.clear();
        proBackgroundURLs.clear();
        defaultBackgroundURL = "";

        // retrieve the shared preferences object
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);

        // Get how many Pro Background URLs we've saved. Use '0' as default.
        int backgroundsCount = settings.getInt(PREF_PRO_BG_COUNT, 0);
        // Empty entries are skipped, so the list can end up shorter than the stored count.
        for (int i = 0; i < backgroundsCount; i++) {
            String url = settings.getString(String.format(PREF_PRO_BG_BASE, i), "");
            if (!StringUtils.isEmpty(url)) {
                proBackgroundURLs.add(url);
            }
        }

        // Grab the Default Background
        defaultBackgroundURL = settings.getString(PREF_DEFAULT_BG, "");

        // Get Category Keys
        Set<String> keys = settings.getStringSet(PREF_CATEGORIES, null);
        if (keys != null) {
            // Get Subcategory Keys for each Category
            for (String key : keys) {
                Set<String> vals = settings.getStringSet(String.format(PREF_SUBCAT_BASE, key), null);
                // A category with no stored subcategory set is left out of the map completely.
                if (vals != null) {
                    // store in the category object
                    List<String> subCategories = new ArrayList<>();
                    subCategories.addAll(vals);
                    Collections.sort(subCategories);//all subcategories are sorted alphabetically
                    categories.put(key, subCategories);
                }
            }
        }

        mInviteTextSMS = settings.getString(PREF_INVITE_SMS, "");
        mInviteTextFacebook = settings.getString(PREF_INVITE_FACEBOOK, "");
        mInviteTextTwitter = settings.getString(PREF_INVITE_TWITTER, "");
        mInviteTextEmail = settings.getString(PREF_INVITE_EMAIL, "");
        mInviteBackgroundImage = settings.getString(PREF_INVITE_IMAGE, "");
        mMaxItemTitleLength = settings.getInt(PREF_ITEM_TITLE_CAP, 0);
    }

    /**
     * Writes every field through one editor and commits synchronously. The pro background count is
     * written alongside the indexed URLs, so indexed keys left over from a longer earlier list lie
     * beyond the count and are never read.
     */
    private void saveToSharedPreferences() {
        ErrorLog("Saving to shared preferences!");

        // grab the preference file and spawn an editor
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor edit = settings.edit();

        //
        // Save the number of Pro Background URLs we have, then save the URLs
        //
        edit.putInt(PREF_PRO_BG_COUNT, proBackgroundURLs.size());
        for (int i = 0; i < proBackgroundURLs.size(); i++) {
            edit.putString(String.format(PREF_PRO_BG_BASE, i), proBackgroundURLs.get(i));
        }

        //
        // Save the Default Background URL
        //
        edit.putString(PREF_DEFAULT_BG, defaultBackgroundURL);

        //
        // Save the Categories
        //
        Set<String> keys = categories.keySet();
        edit.putStringSet(PREF_CATEGORIES, keys);
        for (String key : keys) {
            // Converting to a HashSet drops duplicate subcategories and their order, which is why
            // loading sorts them again.
            Set<String> subcategories = new HashSet<>();
            subcategories.addAll(categories.get(key));
            edit.putStringSet(String.format(PREF_SUBCAT_BASE, key), subcategories);
        }

        //
        // Save the referral copy
        //
        edit.putString(PREF_INVITE_IMAGE, mInviteBackgroundImage);
        edit.putString(PREF_INVITE_EMAIL, mInviteTextEmail);
        edit.putString(PREF_INVITE_TWITTER, mInviteTextTwitter);
        edit.putString(PREF_INVITE_SMS, mInviteTextSMS);
        edit.putString(PREF_INVITE_FACEBOOK, mInviteTextFacebook);

        //
        // Save the maximum title length
        //
        edit.putInt(PREF_ITEM_TITLE_CAP, mMaxItemTitleLength);

        //
        // all the data is put, finalize the commit by saving
        //
        boolean status = edit.commit();
        // A failed commit is only logged; the fields keep the new values while the file may still
        // hold the old ones.
        if (!status) {
            // Error committing values to file!
            ErrorLog("Error while committing data to shared preferences!");
        }
    }

    /**
     * Did all the critical settings get stored properly?
     */
    public boolean isLoaded() {
        // Checks the in-memory fields rather than the file, so a category dropped during loading
        // does not affect this result unless every category is gone.
        return (categories.size() > 0) && (proBackgroundURLs.size() > 0) && !StringUtils.isEmpty(defaultBackgroundURL);
    }

    /**
     * Returns the list of categories
     */
    public List<String> getCategories() {
        // Reads the file rather than the map and returns a new sorted list; if nothing is stored,
        // it logs an error and returns an empty list.
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        Set<String> this_categories = settings.getStringSet(PREF_CATEGORIES, new HashSet<String>());
        List<String> categories = new ArrayList<>();

        if (this_categories.isEmpty()) {
            // Could not get categories from shared preference file
            ErrorLog("Could not load categories from preferences!");
        }

        categories.addAll(this_categories);
        Collections.sort(categories);
        return categories;
    }

    /**
     * Returns sub categories for a category
     */
    public List<String> getSubcategoriesForCategory(String category) {
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        // A category with no stored subcategories produces an empty list and an error log.
        Set<String> subs = settings.getStringSet(String.format(PREF_SUBCAT_BASE, category), new HashSet<String>());
        List<String> sub = new ArrayList<>();

        if (subs.isEmpty()) {
            // Could not get subcategories for category '%s' from preferences!
            ErrorLog("Could not load subcategories for '%s' from preferences!", category);
        }

        sub.addAll(subs);
        Collections.sort(sub);
        return sub;
    }

    /**
     * Return the number of pro backgrounds URLs stored in shared preferences
     */
    public int getProBackgroundURLCount() {
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        // Returns the stored count, which can be larger than the number of non-empty URLs loaded
        // into memory.
        return settings.getInt(PREF_PRO_BG_COUNT, 0);
    }

    /**
     * Return a Pro Background URL at a specified index
     */
    public String getProBackgroundURL(int index) {
        // get the setting from shared preferences
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        // An index with no stored key, such as one at or past the count, returns the empty default
        // and logs an error.
        String url = settings.getString(String.format(PREF_PRO_BG_BASE, index), "");
        if (StringUtils.isEmpty(url)) {
            // Could not get Background URL at index '%d'!
            ErrorLog("Could not get Pro Background URL at index '%d'!", index);
        }
        return url;
    }

    /**
     * Returns the Default Background URL
     */
    public String getDefaultBackgroundURL() {
        SharedPreferences settings = FenreriaApp.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        String url = settings.getString(PREF_DEFAULT_BG, "");
        if (StringUtils.isEmpty(url)) {
            ErrorLog("Could not get Default Background URL!");
        }
        return url;
    }

    public boolean meetsMinimumVersion(int major, int minor, int micro) {
        // Returns true when the given version is at least the stored one. With 2.5.1 stored:
        // (2,5,1) and (3,0,0) return true, (2,4,9) returns false. While the stored version is
        // still 0.0.0, any non-negative version passes.
        return (major > versionMajor) || (major == versionMajor && (minor > versionMinor || (minor == versionMinor && micro >= versionMicro)));
    }

    public String getInviteBackgroundImage() {
        return mInviteBackgroundImage;
    }

    public String getInviteCopyFacebook() {
        return mInviteTextFacebook;
    }

    public String getInviteCopyTwitter() {
        return mInviteTextTwitter;
    }

    public String getInviteCopySMS(String path) {
        // Joins the copy and path with a single space; for example, "Join me" and "abc" give "Join
        // me abc".
        return String.format("%s %s", mInviteTextSMS, path);
    }

    public String getInviteCopyEmail(String path) {
        return String.format("%s %s", mInviteTextEmail, path);
    }

    public int getMaxItemTitleLength() {
        // Returns 0 when no settings have been stored.
        return mMaxItemTitleLength;
    }
}
