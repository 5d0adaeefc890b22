package com.dalvevo.android.payment.inapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public final class PreferenceUtils {

    /**
     * Save the key, value pair in the default shared preferences
     *
     * @param context         application context
     * @param key             the key to save the value under
     * @param value           the value to be saved
     */
    public static void saveToPrefs(Context context, String key, Object value) {
        if (context == null)
            return;

        WeakReference<Context> weakContext = new WeakReference<>(context);
        try {
            if (weakContext.get() != null) {
                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(weakContext.get()).edit();

                if (value instanceof Integer) {
                    sharedPreferencesEditor.putInt(key, (int) value);
                } else if (value instanceof String) {
                    sharedPreferencesEditor.putString(key, value.toString());
                } else if (value instanceof Boolean) {
                    sharedPreferencesEditor.putBoolean(key, (boolean) value);
                } else if (value instanceof Long) {
                    sharedPreferencesEditor.putLong(key, (long) value);
                } else if (value instanceof Float) {
                    sharedPreferencesEditor.putFloat(key, (float) value);
                } else if (value instanceof Double) {
                    // SharedPreferences has no double type, so the raw IEEE bits are stored as a
                    // long; 1.0 becomes 4607182418800017408. Read it back only through
                    // getFromPrefs with a Double default, because getLong returns the bits.
                    sharedPreferencesEditor.putLong(key, Double.doubleToRawLongBits((double) value));
                }

                sharedPreferencesEditor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get a value for the key exist in the shared preference
     *
     * @param context         application context
     * @param key             the key of the value to be retrieved
     * @param defaultValue    the default value when the @key does not exist
     * @return the value
     */
    public static Object getFromPrefs(Context context, String key, Object defaultValue) {
        if (context == null)
            return null;

        WeakReference<Context> weakContext = new WeakReference<>(context);
        try {
            if (weakContext.get() != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(weakContext.get());

                if (defaultValue instanceof Integer) {
                    return sharedPreferences.getInt(key, (int) defaultValue);
                } else if (defaultValue instanceof String) {
                    return sharedPreferences.getString(key, (String) defaultValue);
                } else if (defaultValue instanceof Boolean) {
                    return sharedPreferences.getBoolean(key, (boolean) defaultValue);
                } else if (defaultValue instanceof Long) {
                    return sharedPreferences.getLong(key, (long) defaultValue);
                } else if (defaultValue instanceof Float) {
                    return sharedPreferences.getFloat(key, (float) defaultValue);
                } else if (defaultValue instanceof Double) {
                    return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits((double) defaultValue)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

}
