/*
 * A lazily created singleton that wraps one Retrofit NetworkInterface. Most methods fill in the
 * app id, FCM token or authorization from ESdkProperties and hand the call to
 * NetworkProvider.enqueue, which maps the envelope onto the callback. getPayments and
 * quickPlayUpdate handle their own responses so they can update cached state.
 * isVideoRewardAvailable blocks on the calling thread. The HTTP client is built once, in the
 * constructor, so timeout setters take effect only when called before the first self().
 */
package com.dalvevo.android.internal.network;

import android.text.TextUtils;

import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKAdInfo;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKPayment;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.utils.CommonUtil;
import com.dalvevo.android.utils.LoggerUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class NetworkManager {
    private static NetworkManager mInstance;

    private NetworkInterface service = null;

    /**
     * Builds Retrofit on the API URL, using NetworkProvider's Gson converter and client. The
     * timeouts current at this moment are fixed into the client.
     */
    private NetworkManager() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(NetworkEndPoint.getAPI_URL())
                .addConverterFactory(NetworkProvider.requireGSON())
                .client(NetworkProvider.requireHttpClient())
                .build();

        if (service == null) {
            service = retrofit.create(NetworkInterface.class);
        }
    }

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static NetworkManager self() {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    /**
     * Only changes the stored value. A client that self() has already built keeps its old timeout.
     */
    public static void readTimeout(long value) {
        NetworkEndPoint.DEFAULT_READ_TIMEOUT = value;
    }

    public static void connectTimeout(long value) {
        NetworkEndPoint.DEFAULT_CONNECT_TIMEOUT = value;
    }

    public static void writeTimeout(long value) {
        NetworkEndPoint.DEFAULT_WRITE_TIMEOUT = value;
    }

    /**
     * The event map is serialized to one JSON string under data, next to the app, key, type and
     * user fields. The tracking URL is passed as a call argument rather than taken from the
     * Retrofit base URL.
     */
    public void send(String appId, String key, String userId, int type, Map<String, Object> map, RequestCallBack<Object> callBack) {
        LoggerUtil.i(String.format("ESdkProperties %s: %s", String.valueOf(type), map));
        Map<String, Object> values = new HashMap<>();
        values.put("app_id", appId);
        values.put("app_key", key);
        values.put("event_type", type);
        values.put("user_id", userId);
        values.put("data", new Gson().toJson(map));
        NetworkProvider.enqueue(service.send(NetworkEndPoint.getTRACKING_URL(), values), callBack);
    }

    public void getAppConfig(String appId, RequestCallBack<ESDKConfig> callBack) {
        NetworkProvider.enqueue(service.getAppConfig(appId), callBack);
    }

    public void login(String appId, String username, String password, RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.login(appId, ESdkProperties.self().getFcm(), username, password), callBack);
    }

    public void facebook(String token, RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.facebookAuth(token, ESdkProperties.self().getFcm(),ESdkProperties.self().getAppId()), callBack);
    }

    public void google(String token, RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.googleAuth(token, ESdkProperties.self().getFcm(),ESdkProperties.self().getAppId()), callBack);
    }

    public void register(String appId, String username, String password, String email, String nickname, RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.register(appId, ESdkProperties.self().getFcm(), username, password, email, nickname), callBack);
    }

    /**
     * The callback can run twice: first with the cached items, if the stored JSON parses, then
     * again with the network result, or with a failure after a cached success.
     */
    public void getPayments(String payload, CallBack.RequestWith<List<ESDKPayment>, String> callBack) {

        String json = ESdkProperties.self().getItems();
        if(!TextUtils.isEmpty(json)) {
            try {
                // A corrupt cache is only printed. The network request below still runs.
                List<ESDKPayment> items = new Gson().fromJson(json,ESDKPayment.getType());
                callBack.successful(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        service.getInApps(ESdkProperties.self().getAppId(), payload, ESdkProperties.self().authorization())
                .enqueue(new Callback<NetworkResponse<List<ESDKPayment>>>() {
                    @Override
                    public void onResponse(Call<NetworkResponse<List<ESDKPayment>>> call,
                                           Response<NetworkResponse<List<ESDKPayment>>> response) {
                        if (response.isSuccessful()) {
                            NetworkResponse<List<ESDKPayment>> data = response.body();
                            if (data != null) {
                                if (data.isSuccessful()) {
                                    try {
                                        // The fresh list is re-cached before the callback runs. An
                                        // exception in either step is printed and no failure is
                                        // reported.
                                        ESdkProperties.self().cacheItems(new Gson().toJson(data.getData(),ESDKPayment.getType()));
                                        callBack.successful(data.getData());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    callBack.failure(data.message());
                                }
                            } else {
                                // A successful HTTP response with no body is reported as
                                // failure(null).
                                callBack.failure(null);
                            }
                        } else {
                            callBack.failure(response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<NetworkResponse<List<ESDKPayment>>> call,
                                          Throwable t) {
                        LoggerUtil.e(call.toString());
                        LoggerUtil.e(call.request().toString());
                        callBack.failure(t.getMessage());
                    }
                });
    }

    public void getUserInfo(RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.getUserInfo(ESdkProperties.self().getAppId(),ESdkProperties.self().authorization()), callBack);
    }

    public void quickPlay(RequestCallBack<ESDKUser> callBack) {
        NetworkProvider.enqueue(service.quickPlay(ESdkProperties.self().getAppId(), ESdkProperties.self().getFcm()), callBack);
    }

    public void updatePlayerInfo(String email, String phone, RequestCallBack<Object> callBack) {
        NetworkProvider.enqueue(service.update(ESdkProperties.self().authorization(),
                ESdkProperties.self().getFcm(), email, phone), callBack);
    }

    public void changePassword(String oldPass, String newPass, String confirm, RequestCallBack<Object> callBack) {
        NetworkProvider.enqueue(service.changePassword(ESdkProperties.self().authorization(),
                ESdkProperties.self().getFcm(),
                oldPass,
                newPass,
                confirm), callBack);
    }


    public void quickPlayUpdate(String email, String password, RequestCallBack<ESDKUser> callBack) {
        // The authorization is null when no quick-play user is stored, and the request is still
        // made.
        String authorization = ESdkProperties.self().getQuickPlayUser() == null ? null :
                ESdkProperties.self().getQuickPlayUser().getAuthorization();
        service.quickplayUpdate(authorization, email, password)
                .enqueue(new Callback<NetworkResponse>() {
                    @Override
                    public void onResponse(Call<NetworkResponse> call,
                                           Response<NetworkResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                NetworkResponse data = response.body();
                                if (data != null) {
                                    // On success the updated flag is set to 1, the password is
                                    // stored through setKey, and the stored user's email is
                                    // replaced. The callback then gets the re-read user, which may
                                    // be null.
                                    if (data.isSuccessful()) {
                                        ESdkProperties.self().setIsUpdatedQuickPlay(1);
                                        ESdkProperties.self().setKey(password);
                                        ESDKUser user = ESdkProperties.self().getQuickPlayUser();
                                        if (user != null) {
                                            user.setEmail(email);
                                            ESdkProperties.self().setQuickPlayUser(user);
                                        }
                                        callBack.onSuccessful(ESdkProperties.self().getQuickPlayUser());
                                    } else {
                                        callBack.onFailure(data.message());
                                    }
                                } else {
                                    callBack.onFailure(null);
                                }
                            } else {
                                callBack.onFailure(response.message());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<NetworkResponse> call,
                                          Throwable t) {
                        // Only a transport failure resets the flag to 0. HTTP or envelope failures
                        // leave it unchanged.
                        ESdkProperties.self().setIsUpdatedQuickPlay(0);
                        callBack.onFailure(t.getMessage());
                    }
                });
    }

    public void forgotPassword(String email, RequestCallBack<Object> callBack) {
        NetworkProvider.enqueue(service.forgotPassword(ESdkProperties.self().getAppId(), email), callBack);
    }

    /**
     * Uses the stored authorization. The overload below takes an explicit one instead.
     */
    public void verifyReceipt(String receipt, String sku, String payload, RequestCallBack<Object> callBack) {
        NetworkProvider.enqueue(service.verifyReceipt(ESdkProperties.self().authorization(), receipt, sku, payload), callBack);
    }

    public void verifyReceipt(String authorization,String receipt, String sku, String payload, RequestCallBack<Object> callBack) {
        NetworkProvider.enqueue(service.verifyReceipt(authorization, receipt, sku, payload), callBack);
    }

    /**
     * Runs synchronously with execute(), so it must be called off the Android main thread. Any
     * exception, including a null data payload, yields false, as does a null body.
     */
    public boolean isVideoRewardAvailable(String appId, String placement) {
        Call<NetworkResponse<ESDKAdInfo>> call = service.isVideoRewardAvailable(appId, placement);
        try {
            Response<NetworkResponse<ESDKAdInfo>> response = call.execute();
            NetworkResponse<ESDKAdInfo> data = response.body();
            if (data != null) {
                return data.getData().isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public void refreshToken(RequestCallBack<ESDKUser> callBack) {
        final String token = ESdkProperties.self().authorization();
        String app_id = ESdkProperties.self().getAppId();
        String app_key = ESdkProperties.self().getAppKey();
        // Milliseconds are cut to whole seconds, e.g. 1234567890123 becomes "1234567890". The same
        // string is both signed and sent as time.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // Request signature: md5 over app id, token, unix time in seconds and app key
        String sign = CommonUtil.md5(app_id + token + time + app_key);

        NetworkProvider.enqueue(service.refreshToken(app_id, token, sign, time), callBack);
    }
}
