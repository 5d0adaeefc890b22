/*
 * Registration event kit of type 3, a lazily built singleton whose work all comes from CoreKit.
 */
package com.dalvevo.android.internal.kit;

import android.content.Context;

import com.dalvevo.android.ESdk;

public class RegisterKit extends CoreKit {
    public static final int TYPE = 3;

    private static RegisterKit mInstance;

    private RegisterKit(Context context) {
        super(context, TYPE);
    }

    /**
     * Builds from ESdk.getContext(), so ESdk.init must come first.
     */
    public static synchronized RegisterKit self() {
        if (mInstance == null) {
            mInstance = new RegisterKit(ESdk.getContext());
        }
        return mInstance;
    }
}
