/*
 * Network and update helpers: checking connectivity, fetching a version file for the package over
 * HTTP, and showing dialogs that send the user to a download link or to the system's network
 * settings. getUpdateInfo blocks on the request, so it must run off the main thread, where Android
 * forbids network access.
 */
package main.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Objects;

import layaair.game.config.config;

import main.model.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateUtils {

    private static final String LOG_TAG = "UpdateUtils";

    public static final String PLATFORM_ANDROID = "android";

    /**
     * 网络是否可用
     *
     * @param context Context
     * @return true 网络可用
     */
    public static boolean isOpenNetwork(Context context) {
        // When the config turns network checking off, the device counts as online without asking
        // the system.
        if (!config.GetInstance().m_bCheckNetwork) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online only if an active network exists and reports itself both available and connected.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * 显示更新对话框
     *
     * @param context   Context
     * @param appConfig AppConfig
     * @return AlertDialog
     */
    public static AlertDialog showUpdateDialog(Context context, AppConfig appConfig) {
        // Not cancelable, so the dialog stays until OK, which opens the download URL in whatever
        // app handles ACTION_VIEW; the dialog is returned to the caller.
        return new AlertDialog.Builder(context)
                .setTitle(appConfig.getUpdateTitle())
                .setMessage(appConfig.getUpdateContent())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appConfig.getDownloadUrl()));
                    context.startActivity(intent);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 获取版本信息
     *
     * @param updateUrl   更新地址
     * @param packageName 包名
     * @return 版本信息，失败时为 null
     */
    public static String getUpdateInfo(String updateUrl, String packageName) {
        OkHttpClient client = new OkHttpClient();
        // Example: update URL "u" and package "p" give "u/p_vietnam.json".
        String url = String.format("%s/%s_%s.json", updateUrl, packageName, "vietnam");
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            Log.i(LOG_TAG, "getUpdateInfo url:" + url + ", response:" + response);
            // try-with-resources closes the response; any failure, a missing body included, is
            // sent to Sentry as a message and yields null.
            return Objects.requireNonNull(response.body()).string();
        } catch (Exception e) {
            SentryUtils.captureMessage("getUpdateInfo error, url:" + url + ", e:" + e.getMessage());
            return null;
        }
    }

    public static void settingNetwork(final Context context, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResUtils.getStringId(context, "network_failed")).setMessage(ResUtils.getStringId(context, "network_failed_message"));
        builder.setPositiveButton(ResUtils.getStringId(context, "yes"), (dialog, which) -> {
            //设置网络
            try {
                Intent intent;
                // Above API 10 the generic wireless settings action is used; older versions name
                // the settings component directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                ((Activity) context).startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                // Failures here, including a context that is not an Activity, are reported instead
                // of thrown.
                SentryUtils.captureException(e);
            }
        });

        // No cancels the dialog and finishes the calling Activity.
        builder.setNegativeButton(ResUtils.getStringId(context, "no"), (dialog, which) -> {
            dialog.cancel();
            ((Activity) context).finish();
        });

        AlertDialog dialog = builder.create();
        // Only taps outside are ignored; the dialog stays cancelable, so the back key closes it
        // without either choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
