/*
 * Null-safe emptiness check: a null reference and a zero-length sequence both count as empty.
 */
package main.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }
}
