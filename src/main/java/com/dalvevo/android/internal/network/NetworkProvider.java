/*
 * Builds the shared OkHttp client and Gson converter factory for NetworkManager, and adapts
 * Retrofit calls to RequestCallBack. enqueue sends the envelope's data on success == 1. Otherwise
 * it sends the envelope message, the HTTP reason phrase, the transport error, or a localized
 * fallback string when the text is blank.
 */
package com.dalvevo.android.internal.network;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.utils.LoggerUtil;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

final class NetworkProvider {
    public static <T> void enqueue(Call<NetworkResponse<T>> call, RequestCallBack<T> callBack) {
        // The fallback text is read from ESdk's context before the call is queued, so that context
        // must be available whenever a request is made.
        final String unknownError = ESdk.getContext().getString(R.string.str_request_error);
        try {
            call.enqueue(new Callback<NetworkResponse<T>>() {
                @Override
                public void onResponse(Call<NetworkResponse<T>> call, Response<NetworkResponse<T>> response) {
                    try {
                        if (response.isSuccessful()) {
                            NetworkResponse<T> data = response.body();
                            // When the body is null, neither callback method runs.
                            if (data != null) {
                                if (data.isSuccessful()) {
                                    if (callBack != null) {
                                        callBack.onSuccessful(data.getData());
                                    }
                                } else {
                                    if (callBack != null) {
                                        String message = data.message();
                                        if (message.trim().isEmpty()) {
                                            message = unknownError;
                                            data.setMessage(message);
                                        }
                                        // The failure text comes from message(), so it carries the
                                        // success code prefix, e.g. "[0] " followed by the server
                                        // msg.
                                        callBack.onFailure(data.message());
                                    }
                                }
                            }
                        } else {
                            if (callBack != null) {
                                String error = response.message();
                                // A blank HTTP reason phrase is replaced by the localized
                                // fallback.
                                if (error.trim().isEmpty()) {
                                    callBack.onFailure(unknownError);
                                } else {
                                    callBack.onFailure(response.message());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<NetworkResponse<T>> call, Throwable t) {
                    try {
                        LoggerUtil.i(call.toString());
                        LoggerUtil.i(call.request().toString());
                        // A null or blank transport error message both become the fallback text.
                        String error = t.getMessage();
                        if (error != null) {
                            if (error.trim().isEmpty()) {
                                error = unknownError;
                            }
                            callBack.onFailure(error);
                        } else {
                            callBack.onFailure(unknownError);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interceptors run in the order added, so the logging interceptor sees requests that already
     * carry the platform and version headers. The timeouts are read from NetworkEndPoint at the
     * moment the client is built.
     */
    static OkHttpClient requireHttpClient() {
        OkHttpClient.Builder builder = requireHttpClientBuilder();
        builder.addInterceptor(headerInterceptor());
        builder.addInterceptor(getHttpLoggingInterceptor());
        builder
                .readTimeout(NetworkEndPoint.DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NetworkEndPoint.DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(NetworkEndPoint.DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        return builder.build();
    }

    private static HttpLoggingInterceptor getHttpLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Request line and status only; bodies and headers carry passwords and tokens
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return loggingInterceptor;
    }

    private static Interceptor headerInterceptor() {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder().addHeader("X-Platform", "android")
                        .addHeader("X-Version", ESdk.getSdkVersion());
                Request request = builder.build();
                return chain.proceed(request);
            }
        };
    }

    static GsonConverterFactory requireGSON() {
        // A default Gson instance: no custom adapters, naming policy or null serialization.
        return GsonConverterFactory.create(new GsonBuilder().create());
    }

    private static OkHttpClient.Builder requireHttpClientBuilder() {
        return new OkHttpClient.Builder();
    }
}
