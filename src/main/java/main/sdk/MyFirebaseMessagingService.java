/*
 * Turns incoming Firebase messages into local notifications. onMessageReceived takes the title and
 * body from the message's notification part, and sendMyNotification posts them with the default
 * notification sound. On Android O and later it first registers the channel that the builder then
 * names.
 */
package main.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import main.utils.ResUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "XIUZHEN";
    private static final int NOTIFICATION_ID = 123;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "onMessageReceived: " + remoteMessage);

        // A data-only message has no notification part, so requireNonNull throws; the catch only
        // prints the trace, and such messages post nothing.
        try {
            sendMyNotification(Objects.requireNonNull(remoteMessage.getNotification()).getTitle(), remoteMessage.getNotification().getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 此方法是自定义显示notification的方法
     *
     * @param title   标题
     * @param content 内容
     */
    private void sendMyNotification(String title, String content) {

        // 获得铃声的Uri
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is NOTIFICATION_ID as text, the same string the builder below uses;
            // on O and later a notification is not shown unless its channel is registered, so the
            // two must match.
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "example_fcm_channel", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                // 创建通知通道
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // 设置通知的小图标
        int smallIcon = ResUtils.getResIdByName(this, "ic_launcher", "mipmap");
        // 建立通知
        Notification notification = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID))
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(uri)
                .build();

        if (notificationManager != null) {
            // The notify id is always 0, not NOTIFICATION_ID, so each new message replaces the
            // notification still on screen.
            notificationManager.notify(0, notification);
        }
    }
}
