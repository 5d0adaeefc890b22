/*
 * Gson fills this account record from backend JSON, and ESdkProperties stores it as JSON for both
 * the normal and the quick-play user. Password and email can be changed in place, but the change
 * only persists once the object is saved again, as ESdkProperties.setKey does.
 */
package com.dalvevo.android.internal.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A signed-in account as the backend returns it.
 */
public class ESDKUser {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("authorization")
    private String authorization;
    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("login_count")
    private int loginCount;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAuthorization() {
        return authorization;
    }

    public int getLoginCount() {
        return loginCount;
    }

    /**
     * The JSON handed to the host's ESDKCallBack.onSuccess.
     */
    public String exportString() {
        // A default Gson leaves null fields out and includes the password whenever it is set.
        return new Gson().toJson(this);
    }
}
