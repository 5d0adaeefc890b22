/*
 * Typed result for network requests: the parsed data on success, an error string on failure.
 */
package com.dalvevo.android.internal.network;

public interface RequestCallBack<T> {
    void onSuccessful(T data);

    void onFailure(String error);
}
