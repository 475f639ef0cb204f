package com.fenreria.fenreria;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenreria.fenreria.api.model.User;

/**
 * Per-device flags and counters kept in shared preferences. Values tied to a user are keyed by the
 * user's id, so another login on the same device starts from the defaults.
 */
public class Settings {
    private static final String PREFS_NAME = "FenreriaSettings";
    private static final String PREF_JOURNEY_LEVEL = "Pref.JourneyLevel.";
    private static final String PREF_WISH_COUNT = "Pref.WishCount";
    private static final String PREF_SEEN_WISH_FTUX = "Pref.SeenWishFtux";
    private static final String PREF_SEEN_BUNDLING_FTUX = "Pref.SeenBundlingFtux";
    private static final String PREF_DONE_RELEVANCE = "Pref.DoneRelevance.";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The give count the journey last showed to this user; 0 before the first showing.
     */
    public static int getLastJourneyLevel(Context context, User user) {
        return getPrefs(context).getInt(PREF_JOURNEY_LEVEL + user.getId(), 0);
    }

    public static void setLastJourneyLevel(Context context, User user, int level) {
        getPrefs(context).edit().putInt(PREF_JOURNEY_LEVEL + user.getId(), level).apply();
    }

    /**
     * Number of wishes made on this device; 0 until the first one.
     */
    public static int getWishCount(Context context) {
        return getPrefs(context).getInt(PREF_WISH_COUNT, 0);
    }

    /**
     * Counts one more wish made.
     */
    public static void updateWishCount(Context context) {
        getPrefs(context).edit().putInt(PREF_WISH_COUNT, getWishCount(context) + 1).apply();
    }

    public static void setHasSeenWishFtux(Context context) {
        getPrefs(context).edit().putBoolean(PREF_SEEN_WISH_FTUX, true).apply();
    }

    public static boolean hasSeenBundlingFtux(Context context) {
        return getPrefs(context).getBoolean(PREF_SEEN_BUNDLING_FTUX, false);
    }

    public static void setHasSeenBundlingFtux(Context context) {
        getPrefs(context).edit().putBoolean(PREF_SEEN_BUNDLING_FTUX, true).apply();
    }

    public static void setUserHasDoneRelevance(Context context, int userId) {
        getPrefs(context).edit().putBoolean(PREF_DONE_RELEVANCE + userId, true).apply();
    }
}
