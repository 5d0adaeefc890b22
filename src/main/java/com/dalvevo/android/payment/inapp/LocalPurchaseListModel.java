/*
 * Gson-mapped wrapper for the stored purchase list under the key "purchaseList"; the constructor
 * starts the list empty rather than null.
 */
package com.dalvevo.android.payment.inapp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LocalPurchaseListModel {
    @SerializedName("purchaseList")
    public ArrayList<LocalPurchaseModel> purchaseModels;

    public LocalPurchaseListModel() {
        purchaseModels = new ArrayList<>();
    }
}
