/*
 * Process-wide wrapper over the default SharedPreferences. inject creates a single instance on its
 * first call and returns that instance afterwards, and the getters and save methods read and write
 * through it. Missing keys read as -1, an empty string or false. Every write uses apply, so a save
 * returns true once the change is queued, not once it is stored on disk.
 */
package com.dalvevo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefUtil {

    private static PrefUtil mInstance;
    private SharedPreferences preferences;

    private PrefUtil(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static PrefUtil inject(Context context) {
        if (mInstance == null) {
            mInstance = new PrefUtil(context);
        }
        return mInstance;
    }

    public int getInt(String key) {
        // A stored -1 and a missing key both give -1, so callers cannot tell them apart.
        return preferences.contains(key) ? preferences.getInt(key, -1) : -1;
    }

    public String getString(String key) {
        return preferences != null && preferences.contains(key) ? preferences.getString(key, "") : "";
    }

    public boolean getBoolean(String key) {
        return preferences != null && preferences.contains(key) && preferences.getBoolean(key, false);
    }

    public boolean save(String key, int value) {
        if (preferences == null) return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        return true;
    }

    public boolean save(String key, boolean value) {
        if (preferences == null) return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }

    public boolean save(String key, String value) {
        if (preferences == null) return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        return true;
    }

    /**
     * All keys are removed in one edit and applied together; an empty argument list still returns
     * true.
     */
    public boolean removes(String... keys) {
        if (preferences == null) return false;
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
        return true;
    }

}
