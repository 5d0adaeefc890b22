/*
 * Reads the order id and product id from a Play purchase's JSON, and keeps the raw JSON text, the
 * signature and the payload unchanged beside them.
 */
package com.dalvevo.android.payment.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase kept with its signature and the developer payload it was bought with.
 */
public class ESDKPurchase {
    String mOrderId;
    String mSku;
    String mOriginalJson;
    String mSignature;
    String mDeveloperPayload;

    public ESDKPurchase(String jsonPurchaseInfo, String signature, String developerPayload) throws JSONException {
        // Throws JSONException if the text is not a JSON object; optString gives "" for a missing
        // orderId or productId.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // The exact original text is kept rather than re-serialized from the parsed object.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mDeveloperPayload = developerPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
