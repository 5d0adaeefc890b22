/*
 * Formats a long with comma thousands grouping, pinned to Locale.US so the separator stays a comma
 * whatever the device locale is.
 */
package com.dalvevo.android.utils;

import java.util.Locale;

public final class UiUtil {
    /**
     * 1234567 gives "1,234,567".
     */
    public static String formatWithComma(long value) {
        return String.format(Locale.US, "%,d", value);
    }
}
