/*
 * Constant extra keys whose values equal their own field names, so a sender and User2Activity
 * agree by using these fields.
 */
package com.dalvevo.android.internal;

/**
 * Intent extras of User2Activity's payment mode.
 */
public final class ESdkDefine {
    public static final String PAYMENT_IMMEDIATELY = "PAYMENT_IMMEDIATELY";
    public static final String PAYMENT_ITEM_ID = "PAYMENT_ITEM_ID";
    public static final String PAYMENT_PRICE = "PAYMENT_PRICE";
    public static final String PAYMENT_CURRENCY = "PAYMENT_CURRENCY";
    public static final String PAYMENT_PAYLOAD = "PAYMENT_PAYLOAD";
}
