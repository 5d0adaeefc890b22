/*
 * Holds the server's JSON envelope as mapped by Gson: an int success flag, where only 1 counts as
 * success, the typed data, and msg. message() prefixes msg with the flag, e.g. success 0, msg
 * "bad" gives "[0] bad", and a null msg gives "[0] null".
 */
package com.dalvevo.android.internal.network;

import java.io.Serializable;

public class NetworkResponse<T>  implements Serializable {
    private int success;
    private T data;
    private String msg;

    public T getData() {
        return data;
    }

    boolean isSuccessful() {
        return success == 1;
    }

    public String message() {
        return String.format("[%s] %s",String.valueOf(success),msg);
    }

    public void setMessage(String value) {
        msg = value;
    }
}
