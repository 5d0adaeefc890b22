/*
 * Gson-mapped record of one purchase together with the user, item, price and currency captured
 * with it, so it can be stored as JSON and sent again for verification later.
 */
package com.dalvevo.android.payment.inapp;

import com.dalvevo.android.internal.model.ESDKUser;
import com.google.gson.annotations.SerializedName;

public class LocalPurchaseModel {
    @SerializedName("user")
    ESDKUser user;
    @SerializedName("purchase")
    ESDKPurchase purchase;
    @SerializedName("item")
    String item;
    @SerializedName("price")
    String price;
    @SerializedName("currency")
    String currency;

    public LocalPurchaseModel(ESDKUser user, ESDKPurchase purchase, String item, String price, String currency) {
        this.user = user;
        this.purchase = purchase;
        this.item = item;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Only the purchase has a getter; other classes in this package read the remaining fields
     * directly.
     */
    public ESDKPurchase getPurchase() {
        return purchase;
    }
}
