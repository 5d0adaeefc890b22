/*
 * Supplies the backend base, API, resource and tracking URLs, which can be overridden by system
 * properties. It also holds mutable timeouts in seconds; NetworkManager's setters write them and
 * NetworkProvider reads them when it builds the client.
 */
package com.dalvevo.android.internal.network;

public final class NetworkEndPoint {
    /**
     * These values are in seconds, since NetworkProvider applies them with TimeUnit.SECONDS.
     */
    static long DEFAULT_READ_TIMEOUT = 60L;
    static long DEFAULT_WRITE_TIMEOUT = 60L;
    static long DEFAULT_CONNECT_TIMEOUT = 60L;

    public static String getAPI_URL() {
        // The base URL must end in a slash, both for this concatenation and because Retrofit needs
        // a base URL ending in one. The result is the base followed by mobi-v1.2/.
        return getBASE_URL()+ getVersion();
    }
    public static String getRESOURCE_URL() {
        return getBASE_URL() +"upload/image/";
    }
    /**
     * The system properties dalvevo.api.url and dalvevo.tracking.url point runs and tests at
     * another backend.
     */
    public static String getBASE_URL() {
        return System.getProperty("dalvevo.api.url", "https://api.sdk-vendor.example/");
    }

    public static String getTRACKING_URL() {
        return System.getProperty("dalvevo.tracking.url", "https://tracking.sdk-vendor.example/tracking");
    }

    public static String getVersion() {
        return "mobi-v1.2/";
    }
}
