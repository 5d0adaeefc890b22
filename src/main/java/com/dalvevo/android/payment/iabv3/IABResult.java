/*
 * Pairs a billing response code with a readable message built from it; isSuccess is true only for
 * the library's OK code, so the own codes 1000 and 1001 count as failures.
 */
package com.dalvevo.android.payment.iabv3;

import com.android.billingclient.api.BillingClient;

public class IABResult {
    private int mResponse;
    private String mMessage;

    public IABResult(int response, String message) {
        mResponse = response;
        // A blank message gives the description alone; otherwise the description is appended, so
        // "queryPurchases" with 1001 becomes "queryPurchases (Billing Response NULL_DATA)".
        if (message == null || message.trim().length() == 0) {
            this.mMessage = IABHelper.getResponseDescrition(getResponse());
        } else {
            this.mMessage = message + " (" + IABHelper.getResponseDescrition(getResponse()) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
