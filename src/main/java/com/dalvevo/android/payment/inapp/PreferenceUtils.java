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
     * @param resourceKeyFile the key to save the value under
     * @param value           the value to be saved
     */
    public static void saveToPrefs(Context context, String resourceKeyFile, Object value) {
        if (context == null)
            return;

        WeakReference<Context> weakContext = new WeakReference<>(context);
        try {
            if (weakContext.get() != null) {
                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(weakContext.get()).edit();

                if (value instanceof Integer) {
                    sharedPreferencesEditor.putInt(resourceKeyFile, (int) value);
                } else if (value instanceof String) {
                    sharedPreferencesEditor.putString(resourceKeyFile, value.toString());
                } else if (value instanceof Boolean) {
                    sharedPreferencesEditor.putBoolean(resourceKeyFile, (boolean) value);
                } else if (value instanceof Long) {
                    sharedPreferencesEditor.putLong(resourceKeyFile, (long) value);
                } else if (value instanceof Float) {
                    sharedPreferencesEditor.putFloat(resourceKeyFile, (float) value);
                } else if (value instanceof Double) {
                    // SharedPreferences has no double type, so the raw IEEE bits are stored as a
                    // long; 1.0 becomes 4607182418800017408. Read it back only through
                    // getFromPrefs with a Double default, because getLong returns the bits.
                    sharedPreferencesEditor.putLong(resourceKeyFile, Double.doubleToRawLongBits((double) value));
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
     * @param resourceKeyFile the key of the value to be retrieved
     * @param defaultValue    the default value when the @resourceKeyFile does not exist
     * @return the value
     */
    public static Object getFromPrefs(Context context, String resourceKeyFile, Object defaultValue) {
        if (context == null)
            return null;

        WeakReference<Context> weakContext = new WeakReference<>(context);
        try {
            if (weakContext.get() != null) {
                SharedPreferences sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(weakContext.get());

                if (defaultValue instanceof Integer) {
                    return sharedPreferencesEditor.getInt(resourceKeyFile, (int) defaultValue);
                } else if (defaultValue instanceof String) {
                    return sharedPreferencesEditor.getString(resourceKeyFile, (String) defaultValue);
                } else if (defaultValue instanceof Boolean) {
                    return sharedPreferencesEditor.getBoolean(resourceKeyFile, (boolean) defaultValue);
                } else if (defaultValue instanceof Long) {
                    return sharedPreferencesEditor.getLong(resourceKeyFile, (long) defaultValue);
                } else if (defaultValue instanceof Float) {
                    return sharedPreferencesEditor.getFloat(resourceKeyFile, (float) defaultValue);
                } else if (defaultValue instanceof Double) {
                    return Double.longBitsToDouble(sharedPreferencesEditor.getLong(resourceKeyFile, Double.doubleToLongBits((double) defaultValue)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

}
