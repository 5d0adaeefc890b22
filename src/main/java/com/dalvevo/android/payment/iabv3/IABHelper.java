/*
 * Wraps a Play Billing BillingClient for one-time in-app products and reports each outcome as an
 * IABResult. The constructor builds the client and starts connecting at once. Calls that need the
 * connection check isBillingClientReady and report BILLING_UNAVAILABLE when it is not ready,
 * except launchBillingFlow, which then does nothing. A purchase runs handleBuying, then
 * queryProductDetails, then launchBillingFlow; its outcome arrives later in the
 * PurchasesUpdatedListener, which checks the signature and calls the listener saved by the latest
 * handleBuying. consumePurchaseAsync verifies a purchase before consuming it, and
 * queryOwnedPurchase returns the cached in-app purchases as the library gives them.
 */
package com.dalvevo.android.payment.iabv3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalvevo.android.payment.inapp.Security;

import java.util.ArrayList;
import java.util.List;

public class IABHelper {

    public static final String TAG = "IABHelper";

    /**
     * Own code, reported when a purchase is not in PURCHASED state or its signature check fails;
     * getResponseDescrition describes it as FAILED_VERIFICATION.
     */
    private static final int RESPONSE_FAILED_VERIFICATION = 1000;
    /**
     * Own code for an OK response that carries no purchase or product, and for an empty
     * owned-purchase list; described as NULL_DATA.
     */
    private static final int RESPONSE_NULL_DATA = 1001;

    // BillingResponseCode
    private static final String STR_BILLING_RESPONSE = "Billing Response";
    /**
     * Each label is the name of the response code it is mapped to in getResponseDescrition, where
     * every label is prefixed with STR_BILLING_RESPONSE.
     */
    private static final String STR_FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
    private static final String STR_SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
    private static final String STR_SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
    private static final String STR_OK = "OK";
    private static final String STR_ERROR = "ERROR";
    private static final String STR_USER_CANCELED = "USER_CANCELED";
    private static final String STR_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
    private static final String STR_BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
    private static final String STR_ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE";
    private static final String STR_DEVELOPER_ERROR = "DEVELOPER_ERROR";
    private static final String STR_ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
    private static final String STR_NULL_DATA = "NULL_DATA";
    private static final String STR_FAILED_VERIFICATION = "FAILED_VERIFICATION";

    public interface ConsumePurchaseListener {
        /**
         * Receives the consume outcome; the purchase is null only when the client was not ready.
         */
        void onCompleted(IABResult iabResult, Purchase purchase);
    }

    public interface PurchaseCompleteListener {
        /**
         * Receives the outcome of a purchase flow; the purchase is present with OK and
         * FAILED_VERIFICATION results and null with any other result.
         */
        void onCompleted(IABResult iabResult, Purchase purchase);
    }

    public interface QueryOwnedPurchasedListener {
        /**
         * The list holds the cached in-app purchases; it is null when the client was not ready,
         * and it may be null or empty with a NULL_DATA result.
         */
        void onCompleted(IABResult iabResult, List<Purchase> listPurchase);
    }

    public interface QuerySkuDetailsListener {
        /**
         * Only the first product the query returns is delivered, and it is null with every non-OK
         * result.
         */
        void onCompleted(IABResult iabResult, SkuDetails skuDetails);
    }

    public interface SetupBillingClientListener {
        /**
         * Called once the connection attempt finishes, with the library's response code; OK means
         * later calls can go ahead.
         */
        void onCompleted(IABResult result);
    }

    /**
     * Holds one listener, replaced by each handleBuying call that has a non-null listener and read
     * on every purchase update, so overlapping purchases all report to the most recent listener.
     */
    private PurchaseCompleteListener mPurchaseCompleteListener;
    private BillingClient mBillingClient;
    /**
     * The Base64 string passed to Security.verifyPurchase as the first argument of every signature
     * check.
     */
    private String mSignatureBase64;

    /**
     * Connecting starts here and finishes asynchronously, so calls made before the setup listener
     * reports OK find the client not ready.
     */
    public IABHelper(Context context, String signatureBase64, SetupBillingClientListener listener) {
        this.mSignatureBase64 = signatureBase64;
        startSetupIABClient(context, listener);
    }

    /**
     * This method is an asynchronous operation to set up an connection to the Google Play Service.
     */
    private void startSetupIABClient(Context context, final SetupBillingClientListener setupBillingClientListener) {
        // Init mBillingClient
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(getPurchasesUpdatedListener())
                .enablePendingPurchases().build();

        // The state listener wraps the setup response code and debug message into an IABResult for
        // the caller.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "startConnection Message: " + billingResult.getDebugMessage());
                if (setupBillingClientListener != null) {
                    setupBillingClientListener.onCompleted(new IABResult(billingResult.getResponseCode(),
                            billingResult.getDebugMessage()));
                }
            }

            // Only logged, and nothing reconnects; after a drop the ready checks fail, so
            // operations report BILLING_UNAVAILABLE or, for launchBillingFlow, do nothing.
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * @return The callback when a purchase is finished
     */
    private PurchasesUpdatedListener getPurchasesUpdatedListener() {
        // Registered on the client when it is built, so it receives every purchase update; with no
        // saved listener, the update is dropped.
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                if (mPurchaseCompleteListener != null) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // Only the first purchase of the list is reported; any further ones are
                        // ignored here.
                        if (list != null && list.size() > 0) {
                            Log.e(TAG, "list purchases size: " + list.size());
                            Purchase purchase = list.get(0);
                            if (purchase != null) {
                                // A purchase that fails the check is still passed on, but with
                                // code 1000 instead of OK, so the caller can tell the two cases
                                // apart by the result alone.
                                if (verifyValidSignature(purchase)) {
                                    IABResult iabResult = new IABResult(billingResult.getResponseCode(), "onPurchasesUpdated");
                                    mPurchaseCompleteListener.onCompleted(iabResult, purchase);
                                } else {
                                    IABResult iabResult = new IABResult(RESPONSE_FAILED_VERIFICATION, "onPurchasesUpdated");
                                    mPurchaseCompleteListener.onCompleted(iabResult, purchase);
                                }
                                // Returning here keeps the null-data report below from firing
                                // after a purchase has been delivered.
                                return;
                            }
                        }

                        // Response OK but null data
                        IABResult iabResult = new IABResult(RESPONSE_NULL_DATA, "onPurchasesUpdated");
                        mPurchaseCompleteListener.onCompleted(iabResult, null);
                    } else {
                        // Failed to purchase
                        IABResult iabResult = new IABResult(billingResult.getResponseCode(), "onPurchasesUpdated");
                        mPurchaseCompleteListener.onCompleted(iabResult, null);
                        Log.e(TAG, iabResult.toString());
                    }
                }
            }
        };
    }


    /**
     * @return true if ready
     */
    private boolean isBillingClientReady() {
        // Both checks are needed: isReady is false until the connection is set up and again after
        // a drop.
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * launch billing flow
     */
    private void launchBillingFlow(SkuDetails skuDetails, Activity activity) {
        // When the client is not ready, this returns without calling any listener.
        if (isBillingClientReady()) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            // The returned result is only logged; what the user does in the flow arrives through
            // the purchases-updated listener.
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params.build());
            Log.e(TAG, "launchBillingFlow billingResult Code: " + billingResult.getResponseCode()
                    + "\nMessage: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Builds a query for exactly one product id, of type INAPP.
     */
    private SkuDetailsParams getSkuDetailsParams(String productId) {
        List<String> listSku = new ArrayList<>();
        listSku.add(productId);
        return SkuDetailsParams.newBuilder()
                .setSkusList(listSku)
                .setType(BillingClient.SkuType.INAPP).build();
    }

    /**
     * call this method once you are done with this IAB object. This will release any resources.
     */
    public void endBillingClientConnection() {
        // Skips endConnection when the client never became ready or has disconnected.
        if (isBillingClientReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Does nothing without a listener. Otherwise it saves the listener, queries the product and,
     * on success, launches the flow; a failed query is forwarded to the listener with a null
     * purchase.
     */
    public void handleBuying(String productId, Activity activity, PurchaseCompleteListener purchaseCompleteListener) {
        // do nothing without a listener
        if (purchaseCompleteListener != null) {
            // Saved before the query because the purchase result comes back later through the
            // purchases-updated listener, not through this call.
            this.mPurchaseCompleteListener = purchaseCompleteListener;

            queryProductDetails(productId, new QuerySkuDetailsListener() {
                @Override
                public void onCompleted(IABResult iabResult, SkuDetails skuDetails) {
                    if (iabResult.isSuccess() && skuDetails != null) {
                        launchBillingFlow(skuDetails, activity);
                    } else {
                        // For example, a client that is not ready gives BILLING_UNAVAILABLE, and
                        // an OK query with no products gives NULL_DATA, both with a null purchase.
                        mPurchaseCompleteListener.onCompleted(iabResult, null);
                    }
                }
            });
        }
    }

    /**
     * Consume the given purchase asynchronously after verifying its signature.
     */
    public void consumePurchaseAsync(final Purchase purchase, final ConsumePurchaseListener consumePurchaseListener) {
        // The signature is checked first: a purchase not in PURCHASED state or failing the check
        // is never consumed and comes back with code 1000.
        if (verifyValidSignature(purchase)) {
            if (isBillingClientReady()) {
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (consumePurchaseListener != null) {
                            // Raw Response Code will be returned (0: OK and Others)
                            IABResult iabResult = new IABResult(billingResult.getResponseCode(), "onConsumeResponse");
                            consumePurchaseListener.onCompleted(iabResult, purchase);
                        }
                    }
                });
            } else if (consumePurchaseListener != null) {
                // A client that is not ready reports BILLING_UNAVAILABLE with a null purchase
                // rather than the one passed in.
                consumePurchaseListener.onCompleted(new IABResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                        , "consumeAsyncPurchase"), null);
            }
        } else if (consumePurchaseListener != null) {
            consumePurchaseListener.onCompleted(new IABResult(RESPONSE_FAILED_VERIFICATION, "onConsumeResponse"), purchase);
        }
    }

    /**
     * @param purchase is the purchase product
     * @return true if the purchase is purchased and the verify is success
     */
    public boolean verifyValidSignature(Purchase purchase) {
        // A null purchase, or one that is pending or in any other state than PURCHASED, fails
        // without reaching Security.verifyPurchase.
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The purchase's original JSON and its signature are checked against the stored Base64
            // string.
            return Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature());
        }

        return false;
    }

    /**
     * Does nothing without a listener. When the client is ready, the listener is called before
     * this method returns, because queryPurchases answers at once rather than asynchronously.
     */
    public void queryOwnedPurchase(QueryOwnedPurchasedListener queryOwnedPurchasedListener) {
        if (queryOwnedPurchasedListener != null) {
            if (isBillingClientReady()) {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> listPurchase = purchasesResult.getPurchasesList();
                if (listPurchase != null && listPurchase.size() > 0) {
                    Log.e(TAG, "list Purchase size: " + listPurchase.size());
                    queryOwnedPurchasedListener.onCompleted(new IABResult(BillingClient.BillingResponseCode.OK, "queryPurchases"), listPurchase);
                } else {
                    // An empty or null list is reported as NULL_DATA and passed on as it is, so
                    // callers may get an empty list or null.
                    queryOwnedPurchasedListener.onCompleted(new IABResult(RESPONSE_NULL_DATA, "queryPurchases"), listPurchase);
                }
            } else {
                queryOwnedPurchasedListener.onCompleted(new IABResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "queryPurchases"), null);
            }
        }
    }

    /**
     * Does nothing without a listener. Otherwise it asks for the one product id and reports
     * asynchronously, or reports BILLING_UNAVAILABLE at once when the client is not ready.
     */
    public void queryProductDetails(String productId, QuerySkuDetailsListener querySkuDetailsListener) {
        if (querySkuDetailsListener != null) {
            if (isBillingClientReady()) {
                mBillingClient.querySkuDetailsAsync(getSkuDetailsParams(productId), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list != null && list.size() > 0) {
                                // Only the first entry is used.
                                SkuDetails skuDetails = list.get(0);
                                if (skuDetails != null) {
                                    IABResult iabResult = new IABResult(billingResult.getResponseCode(), "queryProductDetails");
                                    querySkuDetailsListener.onCompleted(iabResult, skuDetails);
                                    return;
                                }
                            }

                            // The message label here is "querySkuDetailsAsync", unlike the
                            // "queryProductDetails" used on the other branches.
                            IABResult iabResult = new IABResult(RESPONSE_NULL_DATA, "querySkuDetailsAsync");
                            querySkuDetailsListener.onCompleted(iabResult, null);
                        } else {
                            IABResult iabResult = new IABResult(billingResult.getResponseCode(), "queryProductDetails");
                            querySkuDetailsListener.onCompleted(iabResult, null);
                            Log.e(TAG, "Query ResponseCode: " + billingResult.getResponseCode()
                                    + "\nMessage: " + billingResult.getDebugMessage());
                        }
                    }
                });
            } else {
                querySkuDetailsListener.onCompleted(new IABResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "queryProductDetails"), null);
            }
        }
    }

    /**
     * Maps a response code to "Billing Response" plus the code's label; for example, 1001 gives
     * "Billing Response NULL_DATA". A code not listed leaves the label empty, so only the prefix
     * and a trailing space come back.
     */
    public static String getResponseDescrition(int response) {
        String description = "";
        switch (response) {
            // The two own codes share this switch with the library's codes, so they must differ
            // from every library code listed, or the duplicate case labels will not compile.
            case RESPONSE_FAILED_VERIFICATION:
                description = STR_FAILED_VERIFICATION;
                break;
            case RESPONSE_NULL_DATA:
                description = STR_NULL_DATA;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                description = STR_FEATURE_NOT_SUPPORTED;
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                description = STR_SERVICE_TIMEOUT;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                description = STR_SERVICE_DISCONNECTED;
                break;
            case BillingClient.BillingResponseCode.OK:
                description = STR_OK;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                description = STR_USER_CANCELED;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                description = STR_SERVICE_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                description = STR_BILLING_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                description = STR_ITEM_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                description = STR_DEVELOPER_ERROR;
                break;
            case BillingClient.BillingResponseCode.ERROR:
                description = STR_ERROR;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                description = STR_ITEM_ALREADY_OWNED;
                break;
        }

        return STR_BILLING_RESPONSE + " " + description;
    }

}
