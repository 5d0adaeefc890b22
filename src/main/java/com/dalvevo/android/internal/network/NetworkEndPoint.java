package com.dalvevo.android.internal.network;

public final class NetworkEndPoint {
    /**
     * Seconds. These are read only when the HTTP client is built.
     */
    static long DEFAULT_READ_TIMEOUT = 60L;
    static long DEFAULT_WRITE_TIMEOUT = 60L;
    static long DEFAULT_CONNECT_TIMEOUT = 60L;

    public static String getAPI_URL() {
        return getBASE_URL()+ getVersion();
    }
    public static String getRESOURCE_URL() {
        return getBASE_URL() +"upload/image/";
    }
    public static String getBASE_URL() {
        return "https://api.sdk-vendor.example/";
    }

    /**
     * Passed whole to each tracking send, not joined to the API base.
     */
    public static String getTRACKING_URL() {
        return "https://tracking.sdk-vendor.example/tracking";
    }

    public static String getVersion() {
        return "mobi-v1.2/";
    }
}
