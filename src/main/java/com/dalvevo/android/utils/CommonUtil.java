/*
 * Static helpers for devices and apps: a device id built from build fields, package version and
 * install times, the advertising id fetched on a worker thread, an md5 digest and screen metrics
 * from the context's resources. The package getters share one lookup and turn any failure into "",
 * so callers never handle exceptions.
 */
package com.dalvevo.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Pair;

import com.dalvevo.android.internal.CallBack;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public final class CommonUtil {

    /**
     * A stable id made from build fields, so it needs no permission.
     */
    public static String getUniquePSuedoID() {
        // After a fixed "35" prefix, each digit is a build string's length mod 10; for example, a
        // 7-character BOARD adds "7".
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // The two hash codes become the UUID's high and low bits after sign extension, so the same
        // build always yields the same id, and identical builds share it.
        return new UUID(devIDShort.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package data; any failure, such as an unknown name, gives
            // null, which each getter turns into "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Epoch milliseconds as decimal text.
        return info == null ? "" : String.valueOf(info.firstInstallTime);
    }

    public static String getLastUpdateTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.lastUpdateTime);
    }

    /**
     * Looks the advertiser id up off the main thread. On failure the callback still gets a pair,
     * (false, "").
     */
    public static void getAdvertiserId(final Context context, final CallBack.WithPair<Boolean, String> callBack) {
        // A new thread runs each call because getAdvertisingIdInfo blocks and cannot run on the
        // main thread, so the callback runs on this worker thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // The pair is (limit ad tracking, id), so a true first value means the user
                    // has limited ad tracking.
                    result = new Pair<>(info.isLimitAdTrackingEnabled(), info.getId());
                } catch (Throwable e) {
                    LoggerUtil.e("Advertiser id failed.", e.toString());
                    result = new Pair<>(false, "");
                }
                callBack.run(result);
            }
        }).start();
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes.
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, and %032x pads with leading zeros,
            // so a digest starting with byte 0x0f still prints as 32 characters starting with
            // "0f".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure, including a null value, gives "".
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels of the current display metrics, which change with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isOrientationPortrait(Context context) {
        // A square or undefined orientation reads false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
