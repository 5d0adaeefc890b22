/*
 * Helpers that link the billing helper to the receipt verification service. A query listener built
 * here passes every owned purchase to consumeAsync, which asks IABHelper to consume it in the
 * background. Each verifyPayment overload sends a purchase's original JSON, SKU and developer
 * payload to NetworkManager.verifyReceipt. On success it hands that same original JSON to the
 * caller's callback; on failure it logs the error and forwards it. A null callback leaves only the
 * logging.
 */
package com.dalvevo.android.payment.inapp;

import com.android.billingclient.api.Purchase;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.payment.iabv3.IABHelper;
import com.dalvevo.android.payment.iabv3.IABResult;
import com.dalvevo.android.utils.LoggerUtil;

import java.util.List;

public final class PaymentUtil {
    private static final String TAG = PaymentUtil.class.getSimpleName();

    /**
     * Returns a listener bound to the given helper, so each purchase reported by an owned-purchase
     * query is consumed through that same helper.
     */
    public static IABHelper.QueryOwnedPurchasedListener addQueryInventoryFinishedListener(final IABHelper iabHelper) {
        return new IABHelper.QueryOwnedPurchasedListener() {
            // A failed query is only logged and does not return, so the loop still runs. Any
            // exception, such as from a null list, is printed and swallowed.
            public void onCompleted(IABResult result, List<Purchase> purchases) {
                try {
                    if (result.isFailure()) {
                        LoggerUtil.e(TAG, "Failed to query inventory: " + result);
                    }

                    // Consume all items available
                    for (Purchase purchase : purchases) {
                        consumeAsync(iabHelper, purchase);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public static void consumeAsync(IABHelper iabHelper, Purchase purchase) {
        try {
            iabHelper.consumePurchaseAsync(purchase, new IABHelper.ConsumePurchaseListener() {
                public void onCompleted(IABResult result, Purchase purchase) {
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the consume are logged by message only and not
            // rethrown.
            LoggerUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * Verifies an ESDKPurchase, taking the SKU and developer payload from the purchase itself.
     */
    public static void verifyPayment(final ESDKPurchase purchase, final CallBack.RequestWith<String, String> callBack) {
        NetworkManager.self().verifyReceipt(purchase.getOriginalJson(), purchase.getSku(), purchase.getDeveloperPayload(),
                new RequestCallBack<Object>() {
                    public void onSuccessful(Object data) {
                        // The value passed on is the purchase's original JSON; the server response
                        // in data is not used.
                        if (callBack != null) callBack.successful(purchase.getOriginalJson());
                    }

                    public void onFailure(String error) {
                        LoggerUtil.e(TAG, error);
                        if (callBack != null) callBack.failure(error);
                    }
                });
    }

    /**
     * Verifies a billing-library Purchase; only its original JSON is read, and the SKU and payload
     * come from the caller.
     */
    public static void verifyPayment(final Purchase purchase, final String sku, final String developerPayload,
                                     final CallBack.RequestWith<String, String> callBack) {
        NetworkManager.self().verifyReceipt(purchase.getOriginalJson(), sku, developerPayload,
                new RequestCallBack<Object>() {
                    public void onSuccessful(Object data) {
                        if (callBack != null) callBack.successful(purchase.getOriginalJson());
                    }

                    public void onFailure(String error) {
                        LoggerUtil.e(TAG, error);
                        if (callBack != null) callBack.failure(error);
                    }
                });
    }
}
