/*
 * Retrofit maps each method to a backend call and returns a Call of NetworkResponse carrying the
 * typed payload, so the caller decides whether to enqueue or execute it. Form posts send their
 * Field values url-encoded, and the GET calls use query parameters. Calls made for a signed-in
 * user send the token in an Authorization header. Login, register, social auth, quick play, forgot
 * password and refresh carry no header and identify the app by app_id instead.
 */
package com.dalvevo.android.internal.network;

import com.dalvevo.android.internal.model.ESDKAdInfo;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKPayment;
import com.dalvevo.android.internal.model.ESDKUser;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service of the SDK backend. Paths are relative to NetworkEndPoint.getAPI_URL(), except
 * send, which posts to the absolute URL it is given.
 */
interface NetworkInterface {
    /**
     * FieldMap sends each entry as a form field through its string form, so a 3L value goes out as
     * "3"; Retrofit rejects a null key or value.
     */
    @FormUrlEncoded
    @POST
    Call<NetworkResponse<Object>> send(@Url String url, @FieldMap Map<String, Object> values);

    /**
     * The response data parses straight into ESDKConfig through its SerializedName keys.
     */
    @GET("app/config")
    Call<NetworkResponse<ESDKConfig>> getAppConfig(@Query("app_id") String appId);

    /**
     * Username and password travel in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<NetworkResponse<ESDKUser>> login(@Field("app_id") String appId, @Field("fcm") String fcm,
                                          @Field("username") String username, @Field("password") String password);

    /**
     * Exchanges a Facebook token for an ESDKUser; unlike login, app_id comes last.
     */
    @FormUrlEncoded
    @POST("user/facebook")
    Call<NetworkResponse<ESDKUser>> facebookAuth(@Field("token") String token, @Field("fcm") String fcm,
                                                 @Field("app_id") String appId);

    /**
     * Same shape as facebookAuth, with a Google token.
     */
    @FormUrlEncoded
    @POST("user/google")
    Call<NetworkResponse<ESDKUser>> googleAuth(@Field("token") String token, @Field("fcm") String fcm,
                                               @Field("app_id") String appId);

    /**
     * nickname is sent, but ESDKUser has no such field, so it is not read back from the reply.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<NetworkResponse<ESDKUser>> register(@Field("app_id") String appId, @Field("fcm") String fcm,
                                             @Field("username") String username, @Field("password") String password,
                                             @Field("email") String email, @Field("nickname") String nickname);

    /**
     * payload is a query parameter and so appears in the URL, while the token goes in the header.
     */
    @GET("payment/items")
    Call<NetworkResponse<List<ESDKPayment>>> getInApps(@Query("app_id") String appId, @Query("payload") String payload,
                                                       @Header("Authorization") String authorization);

    @GET("user/info")
    Call<NetworkResponse<ESDKUser>> getUserInfo(@Query("app_id") String appId, @Header("Authorization") String authorization);

    /**
     * Sends no username or password, only app_id and fcm.
     */
    @FormUrlEncoded
    @POST("user/quickplay")
    Call<NetworkResponse<ESDKUser>> quickPlay(@Field("app_id") String appId, @Field("fcm") String fcm);

    /**
     * The data is untyped, so callers get little more than success or failure.
     */
    @FormUrlEncoded
    @POST("user/update")
    Call<NetworkResponse<Object>> update(@Header("Authorization") String authorization, @Field("fcm") String fcm,
                                         @Field("email") String email, @Field("phone") String phone);

    @FormUrlEncoded
    @POST("user/password")
    Call<NetworkResponse<Object>> changePassword(@Header("Authorization") String authorization, @Field("fcm") String fcm,
                                                 @Field("old_password") String oldPass, @Field("new_password") String newPass,
                                                 @Field("confirm_password") String confirm);

    /**
     * Declared with a raw NetworkResponse, so its data has no declared type.
     */
    @FormUrlEncoded
    @POST("user/quickplay/update")
    Call<NetworkResponse> quickplayUpdate(@Header("Authorization") String authorization, @Field("email") String email,
                                          @Field("password") String password);

    @FormUrlEncoded
    @POST("user/forgot")
    Call<NetworkResponse<Object>> forgotPassword(@Field("app_id") String appId, @Field("email") String email);

    /**
     * Sends the purchase receipt with its sku and payload under the user's token.
     */
    @FormUrlEncoded
    @POST("payment/verify")
    Call<NetworkResponse<Object>> verifyReceipt(@Header("Authorization") String authorization, @Field("receipt") String receipt,
                                                @Field("sku") String sku, @Field("payload") String payload);

    /**
     * The answer for one placement comes back in ESDKAdInfo.available.
     */
    @GET("ads/reward")
    Call<NetworkResponse<ESDKAdInfo>> isVideoRewardAvailable(@Query("app_id") String appId, @Query("placement") String placement);

    /**
     * No Authorization header: the token is a form field, and sign and time are sent as strings.
     */
    @FormUrlEncoded
    @POST("user/refresh")
    Call<NetworkResponse<ESDKUser>> refreshToken(@Field("app_id") String appId, @Field("token") String token,
                                                 @Field("sign") String sign, @Field("time") String time);
}
