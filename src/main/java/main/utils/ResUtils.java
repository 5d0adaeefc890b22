package main.utils;

import android.content.Context;

/**
 * Looks resources up by name, for code that does not see the app's R class.
 */
public final class ResUtils {

    private ResUtils() {
    }

    /**
     * 按名称获取资源 id，找不到时为 0
     *
     * @param name 资源名
     * @param type 资源类型，如 "string"、"mipmap"
     */
    public static int getResIdByName(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getResIdByName(context, name, "string");
    }
}
