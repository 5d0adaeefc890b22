/*
 * ESdkProperties is a lazily built singleton holding the app id and key, the FCM token, the normal
 * and quick-play users, quick-play flags, the app config and cached items. Each of these getters
 * and setters goes straight to PrefUtil, so a set takes effect at once. Kit tracking properties
 * instead live in a map that is loaded once in the constructor and written back only by flush.
 * compress hands each event type a copy of that map without the fields owned by other types. The
 * first self() reads ESdk.getContext(), so ESdk.init must have set the context before this class
 * is touched.
 */
package com.dalvevo.android.internal;

import android.text.TextUtils;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.internal.kit.InstallKit;
import com.dalvevo.android.internal.kit.PaymentKit;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.storage.PrefUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide SDK state, kept in the default preferences through PrefUtil so that it survives a
 * new process. The tracking properties that kits put stay in memory until flush stores them.
 */
public final class ESdkProperties {
    /**
     * Preference keys; renaming one leaves values already stored under the old key unread.
     */
    private static final String KEY_APP_ID = "esdk_app_id";
    private static final String KEY_APP_KEY = "esdk_app_key";
    private static final String KEY_FCM = "esdk_fcm";
    private static final String KEY_NORMAL_USER = "esdk_normal_user";
    private static final String KEY_QUICK_PLAY_USER = "esdk_quick_play_user";
    private static final String KEY_QUICK_PLAY = "esdk_quick_play";
    private static final String KEY_UPDATED_QUICK_PLAY = "esdk_updated_quick_play";
    private static final String KEY_APP_CONFIG = "esdk_app_config";
    private static final String KEY_ITEMS = "esdk_items";
    private static final String KEY_PROPERTIES = "esdk_properties";

    /**
     * Fields that belong to one kit's event type: compress leaves them out of every other type.
     */
    private static final Map<String, Integer> OWN_FIELDS = new HashMap<>();

    static {
        // Referrer and class trigger belong only to the install event, type 1.
        OWN_FIELDS.put(InstallKit.REFERRER, InstallKit.TYPE);
        OWN_FIELDS.put(InstallKit.CLASS_TRIGGER, InstallKit.TYPE);
        // Every payment field belongs to type 5, so compress strips a past purchase from every
        // other type's values.
        for (String field : PaymentKit.FIELDS) {
            OWN_FIELDS.put(field, PaymentKit.TYPE);
        }
    }

    /**
     * Created on the first self(); the synchronized self() guards its creation.
     */
    private static ESdkProperties mInstance;

    private final PrefUtil pref;
    // Whole numbers read back as longs, so an int put before a restart is sent the same way after.
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Map<String, Object> properties = new HashMap<>();

    private ESdkProperties() {
        pref = PrefUtil.inject(ESdk.getContext());
        // Restores properties flushed by an earlier process; a null or empty stored string leaves
        // the map empty.
        String stored = pref.getString(KEY_PROPERTIES);
        if (!TextUtils.isEmpty(stored)) {
            // The TypeToken keeps the generic map type for Gson, and with LONG_OR_DOUBLE a stored
            // 3 comes back as 3L and 2.5 as 2.5.
            properties.putAll(gson.<Map<String, Object>>fromJson(stored, new TypeToken<Map<String, Object>>() {
            }.getType()));
        }
    }

    public static synchronized ESdkProperties self() {
        if (mInstance == null) {
            mInstance = new ESdkProperties();
        }
        return mInstance;
    }

    public String getAppId() {
        return pref.getString(KEY_APP_ID);
    }

    public void setAppId(String appId) {
        pref.save(KEY_APP_ID, appId);
    }

    public String getAppKey() {
        return pref.getString(KEY_APP_KEY);
    }

    public void setAppKey(String appKey) {
        pref.save(KEY_APP_KEY, appKey);
    }

    public String getFcm() {
        return pref.getString(KEY_FCM);
    }

    public void setFcm(String fcm) {
        pref.save(KEY_FCM, fcm);
    }

    public ESDKUser getNormalUser() {
        return readUser(KEY_NORMAL_USER);
    }

    public void setNormalUser(ESDKUser user) {
        saveUser(KEY_NORMAL_USER, user);
    }

    public ESDKUser getQuickPlayUser() {
        return readUser(KEY_QUICK_PLAY_USER);
    }

    public void setQuickPlayUser(ESDKUser user) {
        saveUser(KEY_QUICK_PLAY_USER, user);
    }

    public boolean isQuickPlay() {
        // Only a stored 1 counts as quick play; 0 or any other value reads false.
        return pref.getInt(KEY_QUICK_PLAY) == 1;
    }

    public void setQuickPlay(int value) {
        pref.save(KEY_QUICK_PLAY, value);
    }

    public boolean isNotUpdateQuickPlay() {
        // Inverted check: true until the stored flag is exactly 1, so a stored 0 or 2 still counts
        // as not updated.
        return pref.getInt(KEY_UPDATED_QUICK_PLAY) != 1;
    }

    public void setIsUpdatedQuickPlay(int value) {
        pref.save(KEY_UPDATED_QUICK_PLAY, value);
    }

    /**
     * The protected quick-play account's new password: the next quick play logs in with it.
     */
    public void setKey(String key) {
        // Read, change and save back the stored JSON; with no quick-play user stored, the key is
        // dropped.
        ESDKUser user = getQuickPlayUser();
        if (user != null) {
            user.setPassword(key);
            setQuickPlayUser(user);
        }
    }

    /**
     * Null when no config was stored.
     */
    public ESDKConfig getAppConfig() {
        return gson.fromJson(pref.getString(KEY_APP_CONFIG), ESDKConfig.class);
    }

    /**
     * The JSON is stored as given, without parsing; a malformed string only throws later, when
     * getAppConfig parses it.
     */
    public void setAppConfig(String json) {
        pref.save(KEY_APP_CONFIG, json);
    }

    public String getItems() {
        return pref.getString(KEY_ITEMS);
    }

    public void cacheItems(String json) {
        pref.save(KEY_ITEMS, json);
    }

    /**
     * The signed-in user's token, "" when nobody is signed in.
     */
    public String authorization() {
        ESDKUser user = getNormalUser();
        // A missing user and a user without a token both become "", so the result is never null.
        return user != null && user.getAuthorization() != null ? user.getAuthorization() : "";
    }

    public String getUserId() {
        ESDKUser user = getNormalUser();
        // Same rule as authorization: "" when there is no user or no id, never null.
        return user != null && user.getUserId() != null ? user.getUserId() : "";
    }

    /**
     * Memory only: nothing reaches the preferences until flush, so puts made after the last flush
     * are gone if the process dies.
     */
    public synchronized <T> void put(String key, T value) {
        properties.put(key, value);
    }

    public synchronized void flush() {
        // Serializes the whole map, replacing the earlier stored snapshot instead of merging with
        // it.
        pref.save(KEY_PROPERTIES, gson.toJson(properties));
    }

    /**
     * Every stored property, less the fields that belong to another event type.
     */
    public synchronized Map<String, Object> compress(int type) {
        // Works on a copy, so the kept map still has every field for later types. Example: after
        // setReferrer and setPaymentSuccess, compress(1) keeps referrer and drops receipt,
        // compress(5) keeps receipt and drops referrer, compress(2) drops both, and keys that no
        // type owns pass through to every type.
        Map<String, Object> values = new HashMap<>(properties);
        for (Map.Entry<String, Integer> field : OWN_FIELDS.entrySet()) {
            // The Integer is unboxed against the int, so the comparison is by value.
            if (field.getValue() != type) {
                values.remove(field.getKey());
            }
        }
        return values;
    }

    private ESDKUser readUser(String key) {
        // Null when nothing is stored under the key.
        return gson.fromJson(pref.getString(key), ESDKUser.class);
    }

    private void saveUser(String key, ESDKUser user) {
        // Null removes the key instead of storing the text "null", so a later readUser gives null.
        if (user == null) {
            pref.removes(key);
        } else {
            pref.save(key, gson.toJson(user));
        }
    }
}
