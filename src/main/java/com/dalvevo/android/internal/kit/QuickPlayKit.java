/*
 * Quick-play event kit of type 4, a lazily built singleton whose work all comes from CoreKit.
 */
package com.dalvevo.android.internal.kit;

import android.content.Context;

import com.dalvevo.android.ESdk;

public class QuickPlayKit extends CoreKit {
    public static final int TYPE = 4;

    private static QuickPlayKit mInstance;

    private QuickPlayKit(Context context) {
        super(context, TYPE);
    }

    /**
     * Builds from ESdk.getContext(), so ESdk.init must come first.
     */
    public static synchronized QuickPlayKit self() {
        if (mInstance == null) {
            mInstance = new QuickPlayKit(ESdk.getContext());
        }
        return mInstance;
    }
}
