package com.dalvevo.android.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a rewarded video can be shown for a placement.
 */
public class ESDKAdInfo {
    @SerializedName("available")
    private boolean available;

    public boolean isAvailable() {
        return available;
    }
}
