/*
 * A lazy singleton that writes string values to the default preferences through PrefUtil and keeps
 * no state of its own.
 */
package com.dalvevo.android.utils;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.storage.PrefUtil;

/**
 * Small values kept in the default preferences.
 */
public final class CacheUtils {
    public static final String KEY_FB_TOKEN = "cache_fb_token";
    public static final String KEY_FB_ID = "cache_fb_id";

    private static CacheUtils mInstance;

    public static synchronized CacheUtils self() {
        if (mInstance == null) {
            mInstance = new CacheUtils();
        }
        return mInstance;
    }

    /**
     * Looks PrefUtil up from ESdk.getContext() on each call, so ESdk.init must have run.
     */
    public void putToCache(String key, String value) {
        PrefUtil.inject(ESdk.getContext()).save(key, value);
    }
}
