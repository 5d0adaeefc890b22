/*
 * Turns a verified purchase into tracking properties under type 5 and then sends them; the
 * singleton is built lazily from the SDK context.
 */
package com.dalvevo.android.internal.kit;

import android.content.Context;

import com.dalvevo.android.ESdk;

/**
 * The payment event, sent once a purchase is verified.
 */
public class PaymentKit extends CoreKit {
    public static final int TYPE = 5;
    /**
     * The order matches the values array in setPaymentSuccess, and ESdkProperties uses this list
     * to keep these keys out of other event types.
     */
    public static final String[] FIELDS = {"payment_time", "receipt", "item", "price", "currency"};

    private static PaymentKit mInstance;

    private PaymentKit(Context context) {
        super(context, TYPE);
    }

    public static synchronized PaymentKit self() {
        if (mInstance == null) {
            mInstance = new PaymentKit(ESdk.getContext());
        }
        return mInstance;
    }

    public void setPaymentSuccess(long time, String receipt, String item, String price, String currency) {
        // Paired by index with FIELDS, so time goes under payment_time and receipt under receipt;
        // time is boxed to a Long.
        Object[] values = {time, receipt, item, price, currency};
        for (int i = 0; i < FIELDS.length; i++) {
            put(FIELDS[i], values[i]);
        }
        send();
    }
}
