/*
 * Logs a verified purchase to AppsFlyer as its standard purchase event, with the item id, price
 * and currency as event values.
 */
package com.dalvevo.android.appflyer;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public final class AppFlyer {
    /**
     * AppsFlyer's purchase event for a verified purchase.
     */
    public static void pushInApp(Context context, String item, String price, String currency) {
        // The price stays the string it was given and is passed unconverted under AppsFlyer's
        // revenue key.
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, item);
        values.put(AFInAppEventParameterName.REVENUE, price);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, values);
    }
}
