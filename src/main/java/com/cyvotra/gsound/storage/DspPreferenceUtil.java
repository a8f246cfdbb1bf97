/*
 * Reads and writes string and int values in one private SharedPreferences file, which each call
 * opens again through getPreferences.
 */
package com.cyvotra.gsound.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences: the tuning-file list from the server and the auto-calculate
 * distances.
 */
public class DspPreferenceUtil {

    /**
     * Changing this name points every call at a different file, losing what was stored.
     */
    private static final String PREFERENCES_NAME = "dsp_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, reporting no failure.
     */
    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * A key never set reads as 0.
     */
    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
