/*
 * Receives Firebase token-refresh callbacks, reads the current instance ID token and hands it to
 * ESdk.setFCMKey, then logs it, so each refresh passes the new token on.
 */
package main.sdk;

import android.util.Log;

import com.dalvevo.android.ESdk;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * 处理 FIREBASE token 刷新事件
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "XIUZHEN";

    /**
     * 重写该方法处理 token 刷新事件
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ESdk.setFCMKey(refreshedToken);
        Log.i(TAG, "onTokenRefresh: " + refreshedToken);
    }
}
