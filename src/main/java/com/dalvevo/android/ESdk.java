package com.dalvevo.android;

import android.content.Context;

import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.InstallKit;

/**
 * Entry point of the SDK. The host calls init once, before opening any SDK screen.
 */
public final class ESdk {
    /**
     * The host's callback, read by LoginActivity and User2Activity when they are created.
     */
    public static ESDKCallBack mCallBack = null;
    private static Context mContext = null;

    private ESdk() {
    }

    /**
     * Stores the app id, key and callback, then installs InstallKit: the install event is sent and
     * the app config is fetched.
     */
    public static void init(Context context, String appId, String appKey, ESDKCallBack callBack) {
        mContext = context.getApplicationContext();
        mCallBack = callBack;
        ESdkProperties.self().setAppId(appId);
        ESdkProperties.self().setAppKey(appKey);
        InstallKit.install(mContext);
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getSdkVersion() {
        return "3.0.0";
    }

    /**
     * Clears the signed-in user, so authorization() is empty until the next login.
     */
    public static void logout() {
        ESdkProperties.self().setNormalUser(null);
    }

    /**
     * Backend requests that carry fcm send this token from now on.
     */
    public static void setFCMKey(String key) {
        ESdkProperties.self().setFcm(key);
    }
}
