/*
 * Wraps the Android preferences file named by PREFS_NAME to save, read and remove one string under
 * PREFS_KEY. Each method opens the private file from the given Context, so any Context of the same
 * app reaches the same data. Every write uses commit, which saves synchronously before returning.
 */
package com.fenreria.fenreria.api.util;

import android.content.Context;

public class SharedPreferences {

    public static final String PREFS_NAME = "fenreria_prefs";
    public static final String PREFS_KEY = "PostFirstExpirationDate";

    public SharedPreferences() {
        super();
    }

    public void save(Context context, String text) {
        android.content.SharedPreferences settings;
        android.content.SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putString(PREFS_KEY, text);

        // commit blocks until the value is written and returns a success flag, which this method
        // does not read.
        editor.commit();
    }

    public String getValue(Context context) {
        android.content.SharedPreferences settings;
        String text;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved, or after removeValue or clearSharedPreference.
        text = settings.getString(PREFS_KEY, null);
        return text;
    }

    /* Clear the prefs */
    public void clearSharedPreference(Context context) {
        android.content.SharedPreferences settings;
        android.content.SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        // Removes every key in the "fenreria_prefs" file, not just PREFS_KEY.
        editor.clear();
        editor.commit();
    }

    /* Remove the stored value */
    public void removeValue(Context context) {
        android.content.SharedPreferences settings;
        android.content.SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        // Unlike clearSharedPreference, this removes only PREFS_KEY and leaves other keys in the
        // file.
        editor.remove(PREFS_KEY);
        editor.commit();
    }

}
