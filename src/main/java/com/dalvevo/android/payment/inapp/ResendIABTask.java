/*
 * Retries server verification for purchases kept in default shared preferences as a JSON
 * LocalPurchaseListModel, under the key named by R.string.str_in_app_purchase.
 * checkToResendPurchase reads that list and sends each entry to verifyReceipt with the stored
 * user's authorization. When a receipt verifies, the purchase is reported to PaymentKit and
 * AppFlyer. It is then removed from storage by reading the list again, dropping entries with the
 * same order id and saving the result. Entries that fail verification stay stored for a later run.
 */
package com.dalvevo.android.payment.inapp;

import android.content.Context;

import com.dalvevo.android.R;
import com.dalvevo.android.appflyer.AppFlyer;
import com.dalvevo.android.internal.kit.PaymentKit;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ResendIABTask {

    public static void checkToResendPurchase(final Context context) {
        String jsonPurchaseList =
                (String) PreferenceUtils.getFromPrefs(context, context.getString(R.string.str_in_app_purchase), "");
        Gson gson = new Gson();
        // A null result, as when nothing has been stored yet, skips the loop below.
        final LocalPurchaseListModel purchaseModels = gson.fromJson(jsonPurchaseList, LocalPurchaseListModel.class);
        if (purchaseModels != null && !purchaseModels.purchaseModels.isEmpty()) {
            for (int i = 0; i < purchaseModels.purchaseModels.size(); i++) {
                verifyPayment(context, purchaseModels.purchaseModels.get(i));
            }
        }
    }

    /**
     * Each call is independent: with three stored entries, three requests run and each one removes
     * only its own order on success.
     */
    private static void verifyPayment(final Context context, final LocalPurchaseModel localPurchaseModel) {
        NetworkManager.self().verifyReceipt(localPurchaseModel.user.getAuthorization(),
                localPurchaseModel.purchase.getOriginalJson(),
                localPurchaseModel.purchase.getSku(),
                localPurchaseModel.purchase.getDeveloperPayload(),
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccessful(Object o) {
                        // The success time is taken when the retry succeeds, not when the purchase
                        // was first made.
                        PaymentKit.self().setPaymentSuccess(System.currentTimeMillis(),
                                localPurchaseModel.purchase.getOriginalJson(),
                                localPurchaseModel.item,
                                localPurchaseModel.price,
                                localPurchaseModel.currency);
                        AppFlyer.pushInApp(context,
                                localPurchaseModel.item,
                                localPurchaseModel.price,
                                localPurchaseModel.currency);
                        // Removal reads storage again instead of reusing the list loaded earlier,
                        // so entries already removed by other finished retries stay removed.
                        removeLocalPurchase(context, localPurchaseModel);
                    }

                    // Leaving the entry in storage on failure means the next checkToResendPurchase
                    // call tries it again.
                    @Override
                    public void onFailure(String error) {

                    }
                });
    }

    /**
     * Matches on purchase order id, so duplicate stored entries of the same order are all removed
     * together.
     */
    private static void removeLocalPurchase(Context context, LocalPurchaseModel localPurchaseModel) {
        String json =
                (String) PreferenceUtils.getFromPrefs(context, context.getString(R.string.str_in_app_purchase), "");
        Gson gson = new Gson();
        LocalPurchaseListModel purchaseModels = gson.fromJson(json, LocalPurchaseListModel.class);
        if (purchaseModels != null && !purchaseModels.purchaseModels.isEmpty()) {
            ArrayList<Integer> listPurchaseToRemove = new ArrayList<>();
            for (int i = 0; i < purchaseModels.purchaseModels.size(); i++) {
                if (localPurchaseModel.purchase.mOrderId.equals(purchaseModels.purchaseModels.get(i).purchase.mOrderId)) {
                    listPurchaseToRemove.add(i);
                }
            }
            if (!listPurchaseToRemove.isEmpty()) {
                // remove from the highest index down so earlier removals don't shift later indices
                for (int i = listPurchaseToRemove.size() - 1; i >= 0; i--) {
                    int removeIndex = listPurchaseToRemove.get(i);
                    // removeIndex is an int, so this calls remove by position; a boxed Integer
                    // would call remove by value and match no element.
                    purchaseModels.purchaseModels.remove(removeIndex);
                }
            }
        }
        // Writes the list back even when nothing matched; if nothing was loaded, toJson(null)
        // stores "null", which later reads parse back to null.
        PreferenceUtils.saveToPrefs(context, context.getString(R.string.str_in_app_purchase), new Gson().toJson(purchaseModels));
    }
}
