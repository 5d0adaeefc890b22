package com.dalvevo.android;

/**
 * The host's callback: onSuccess gets the result (the user's JSON after a login), onFailure the
 * error text.
 */
public interface ESDKCallBack {
    void onSuccess(String result);

    void onFailure(String error);
}
