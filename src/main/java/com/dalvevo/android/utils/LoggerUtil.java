/*
 * Thin wrappers over android.util.Log that default the tag to "ESdk" and pass each message through
 * String.valueOf, so a null message logs as the text "null".
 */
package com.dalvevo.android.utils;

import android.util.Log;

public final class LoggerUtil {
    private static final String TAG = "ESdk";

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
