/*
 * Collects build, app, telephony and advertising attributes for the device and sends them as one
 * tracking event of this kit's type. Every value goes through put into the shared ESdkProperties
 * store, and put and flush do nothing while context is null. run() stores the fields, then
 * getTelInfo, then getAdvertiserId. The advertiser-id callback is the only path in this class that
 * calls send(), which flushes the store and posts compress(type) through NetworkManager. If that
 * callback gets null data, nothing is sent.
 */
package com.dalvevo.android.internal.kit;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.utils.CommonUtil;
import com.dalvevo.android.utils.LoggerUtil;

import java.util.Locale;
import java.util.Map;

public abstract class CoreKit {
    protected Context context;
    /**
     * Sent as event_type and passed to compress. The -1 default never survives, because the
     * constructor always calls setType.
     */
    private int type = -1;
    protected String TAG;
    /**
     * Shared result handler for every send() from this kit. It only logs, so a failed send is not
     * retried.
     */
    protected RequestCallBack<Object> requestCallBack = new RequestCallBack<Object>() {
        @Override
        public void onSuccessful(Object data) {
            LoggerUtil.i(String.format("Send %s successful.", getTAG()));
        }

        @Override
        public void onFailure(String error) {
            LoggerUtil.e(String.format("Send %s failed: %s", getTAG(), error));
        }
    };

    /**
     * The constructor is package-private, so concrete kits must live in this package.
     */
    CoreKit(Context context,int type) {
        this.context = context;
        // Takes the runtime subclass's simple name, so the log lines name the concrete kit.
        TAG = getClass().getSimpleName();
        setType(type);
        LoggerUtil.i(String.format("Initializing %s DONE.", getTAG()));
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void run() {
        put("device_model",Build.MODEL);
        put("brand",Build.BRAND);
        put("device",Build.DEVICE);
        put("cpu_abi",Build.CPU_ABI);
        put("product",Build.PRODUCT);
        put("display",Build.DISPLAY);
        put("device_type",Build.TYPE);
        put("cpu_abi2",Build.CPU_ABI2);
        // The same SDK level is stored twice: as an int here and as its decimal string under sdk.
        put("os_version",Build.VERSION.SDK_INT);
        put("finger_print",CommonUtil.getUniquePSuedoID());
        put("sdk", Integer.toString(Build.VERSION.SDK_INT));
        put("bundle_identifier", context.getPackageName());
        put("language", Locale.getDefault().getDisplayLanguage());

        // An empty app code is only logged. The key is still written with the empty or null value.
        // The three blocks below do the same.
        String code = CommonUtil.getAppCode(context);
        if (TextUtils.isEmpty(code)) {
            LoggerUtil.i("Missing app code.");
        }
        put("app_code", code);

        String time = CommonUtil.getInstallTime(context);
        if (TextUtils.isEmpty(time)) {
            LoggerUtil.i("Missing install time.");
        }
        put("install_time", time);

        String version = CommonUtil.getAppVersionName(context);
        if (TextUtils.isEmpty(version)) {
            LoggerUtil.i("Missing app version.");
        }
        put("app_version", version);

        String updateTime = CommonUtil.getLastUpdateTime(context);
        if (TextUtils.isEmpty(updateTime)) {
            LoggerUtil.i("Missing last update time.");
        }
        put("last_update_time", updateTime);

        // Telephony fields are written synchronously. The advertiser id arrives through a
        // callback, so it must be requested last: its callback triggers send() and sends whatever
        // the store holds by then.
        getTelInfo();
        getAdvertiserId();

    }

    protected String getTAG() {
        return TAG;
    }


    public <T> void put(String key, T value) {
        if(context != null) ESdkProperties.self().put(key,value);
    }

    public void flush() {
        if(context != null) ESdkProperties.self().flush();
    }

    /**
     * The whole lookup is wrapped in one try. Any exception, from getSystemService through the
     * country-code call, is logged and ends the lookup, so the keys after the failing step are
     * left unset.
     */
    protected void getTelInfo() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String providerName = tm.getSimOperatorName();
                if (TextUtils.isEmpty(providerName)) {
                    LoggerUtil.i("Missing operator.");
                } else {
                    put("operator", providerName);
                }

                String carrierName = tm.getNetworkOperatorName();
                if (TextUtils.isEmpty(carrierName)) {
                    LoggerUtil.i("Missing carrier.");
                } else {
                    put("carrier", carrierName);
                }

                // Unlike operator and carrier, the country code has no empty check and is stored
                // even when blank.
                put("country_code", tm.getSimCountryIso().toUpperCase());

                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(androidId)) {
                    LoggerUtil.i("Missing android id.");
                } else {
                    put("android_id", androidId);
                }
            }
        } catch (Exception e) {
            LoggerUtil.e("Missing tel info.", e.toString());
        }
    }

    protected void getAdvertiserId() {
        // Only data.second is read; the Boolean in first plays no part here.
        CommonUtil.getAdvertiserId(this.context,new CallBack.WithPair<Boolean,String>(){
            @Override
            public void run(Pair<Boolean, String> data) {
                if (data != null) {
                    String advId = data.second;
                    if (TextUtils.isEmpty(advId)) {
                        LoggerUtil.i("Can not get advertiser id.");
                    }
                    // advertiser_id is written even when empty, and the event is sent either way.
                    put("advertiser_id", advId);
                    send();
                }
            }
        });
    }

    protected String getUserId() {
        // Falls back to an empty string when the store singleton is null. The app id and key
        // getters below have no such fallback.
        return ESdkProperties.self() !=null ? ESdkProperties.self().getUserId() : "";
    }

    protected String getAppId() {
        return ESdkProperties.self().getAppId();
    }

    protected String getAppKey() {
        return ESdkProperties.self().getAppKey();
    }

    protected Map<String, Object> compress() {
        return ESdkProperties.self().compress(type);
    }

    /**
     * Stores the returned config's toString() as the app config. A failure is only logged.
     */
    protected void getSDKConfig() {
        NetworkManager.self().getAppConfig(getAppId(), new RequestCallBack<ESDKConfig>() {
            @Override
            public void onSuccessful(ESDKConfig data) {
                ESdkProperties.self().setAppConfig(data.toString());
            }

            @Override
            public void onFailure(String error) {
                LoggerUtil.e("Can not get app setting."+error);
            }
        });
    }

    /**
     * flush runs before compress reads the store for this kit's type.
     */
    public void send() {
        flush();
        NetworkManager.self().send(getAppId(),getAppKey(),getUserId(),getType(),compress(),requestCallBack);
    }
}
