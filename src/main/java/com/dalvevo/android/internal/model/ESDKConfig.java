/*
 * ESDKConfig holds the display name, icon, logo and hotline strings, along with flags that switch
 * formal, Facebook, Google and quick-play sign-in on or off. Gson fills each field from the JSON
 * key in its SerializedName, so a Java field can be renamed, but changing an annotation breaks
 * reading both fetched and stored config. A key missing from the JSON leaves a string null and a
 * flag false. Callers check these flags to decide which sign-in options to offer, and the same
 * class parses the config whether it comes from the backend or from preferences.
 */
package com.dalvevo.android.internal.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * App config from the backend. toString gives its JSON, which ESdkProperties stores and parses back.
 */
public class ESDKConfig {
    @SerializedName("name")
    private String name;
    @SerializedName("icon")
    private String icon;
    @SerializedName("logo")
    private String logo;
    @SerializedName("hotline")
    private String hotline;
    @SerializedName("formal_auth")
    private boolean formalAuthEnable;
    @SerializedName("facebook_auth")
    private boolean facebookAuthEnable;
    @SerializedName("google_auth")
    private boolean googleAuthEnable;
    @SerializedName("quick_play")
    private boolean quickPlayEnable;
    @SerializedName("setting05")
    private boolean setting05;
    @SerializedName("setting06")
    private boolean setting06;
    @SerializedName("setting22")
    private boolean setting22;
    @SerializedName("setting23")
    private String setting23;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLogo() {
        return logo;
    }

    public String getHotline() {
        return hotline;
    }

    public boolean isFormalAuthEnable() {
        return formalAuthEnable;
    }

    public boolean isFacebookAuthEnable() {
        return facebookAuthEnable;
    }

    public boolean isGoogleAuthEnable() {
        return googleAuthEnable;
    }

    public boolean isQuickPlayEnable() {
        return quickPlayEnable;
    }

    public boolean isSetting05() {
        return setting05;
    }

    public boolean isSetting06() {
        return setting06;
    }

    public boolean isSetting22() {
        return setting22;
    }

    public String getSetting23() {
        return setting23;
    }

    @Override
    public String toString() {
        // A fresh default Gson writes each field under its SerializedName key and leaves null
        // strings out, so the output parses back into an equal config.
        return new Gson().toJson(this);
    }
}
