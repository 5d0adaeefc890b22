/*
 * Login event kit of type 2, a lazily built singleton whose work all comes from CoreKit.
 */
package com.dalvevo.android.internal.kit;

import android.content.Context;

import com.dalvevo.android.ESdk;

public class LoginKit extends CoreKit {
    public static final int TYPE = 2;

    private static LoginKit mInstance;

    private LoginKit(Context context) {
        super(context, TYPE);
    }

    /**
     * Uses ESdk.getContext(), so ESdk.init must have run first.
     */
    public static synchronized LoginKit self() {
        if (mInstance == null) {
            mInstance = new LoginKit(ESdk.getContext());
        }
        return mInstance;
    }
}
