/*
 * Static helpers for an Android app's window and life cycle. checkAppStart tells a first launch,
 * an update and a normal start apart by a version code kept in default shared preferences. Other
 * helpers find a SurfaceView, hide system bars, set brightness, keep-screen-on and display mode,
 * and restart the app, optionally after a dialog.
 */
package main.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Preference key for the version code saved by the previous checkAppStart call; when it is
     * absent, the app has not started before.
     */
    private static final String LAST_APP_VERSION = "last_app_version";

    private AppUtils() {
    }

    /**
     * 检查应用启动模式
     *
     * @param context Context
     * @return AppStartMode
     * <ul>
     * <li>FIRST_TIME 首次启动应用</li>
     * <li>FIRST_TIME_VERSION 应用更新</li>
     * <li>NORMAL 正常启动应用</li>
     * </ul>
     */
    public static AppStartMode checkAppStart(Context context) {
        AppStartMode mode = AppStartMode.NORMAL;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // -1 stands for a missing key, which the private overload reads as a first launch.
            final int lastAppVersionCode = preferences.getInt(LAST_APP_VERSION, -1);
            final int currentAppVersionCode = packageInfo.versionCode;
            mode = checkAppStart(currentAppVersionCode, lastAppVersionCode);
            // Saved only after the comparison, so the next start with the same version returns
            // NORMAL. Example: stored 5 and installed 6 give FIRST_TIME_VERSION, then 6 is saved.
            preferences.edit().putInt(LAST_APP_VERSION, currentAppVersionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            // On this path mode stays NORMAL and no version is saved.
            Log.e(TAG, "checkAppStart error", e);
        }
        return mode;
    }

    private static AppStartMode checkAppStart(int currentVersion, int lastVersion) {
        AppStartMode mode = AppStartMode.NORMAL;
        if (lastVersion == -1) {
            mode = AppStartMode.FIRST_TIME;
        } else if (lastVersion < currentVersion) {
            mode = AppStartMode.FIRST_TIME_VERSION;
        }
        return mode;
    }

    public static SurfaceView findSurfaceView(ViewGroup viewGroup) {
        SurfaceView surfaceView = null;
        // Checks only direct children, not nested groups, and returns the first match, or null
        // when none is a SurfaceView.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof SurfaceView) {
                surfaceView = (SurfaceView) view;
                break;
            }
        }
        return surfaceView;
    }

    public static void hideNavigationBar(Activity activity) {
        try {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            // Failures go to Sentry instead of reaching the caller.
            SentryUtils.captureException(e);
        }
    }

    public static void screenBrightness(Activity activity, float value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Per WindowManager.LayoutParams, 0 to 1 sets this window's brightness and a negative
        // value goes back to the user's setting.
        lp.screenBrightness = value;
        activity.getWindow().setAttributes(lp);
    }

    public static void screenOn(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setDisplayModeId(Activity activity, int modeId, SurfaceView surfaceView) {
        // On Android R and later the mode id goes to DeviceUtils.setFrameRate with the surface;
        // from M to Q it sets the window's preferred display mode; below M nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DeviceUtils.setFrameRate(activity, surfaceView, modeId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.preferredDisplayModeId = modeId;
            activity.getWindow().setAttributes(params);
        }
    }

    public static void restart(Context context, Class<?> focusActivity) {
        // The restart intent clears the task and makes focusActivity its root; System.exit then
        // ends this process once the intent is handed to the system, so no static state carries
        // over.
        Intent intent = Intent.makeRestartActivityTask(new Intent(context, focusActivity).getComponent());
        context.startActivity(intent);
        System.exit(0);
    }

    public static void showRestartDialog(Context context, Class<?> focusActivity, String title, String content, String button, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (StringUtils.isNotEmpty(title)) {
            builder.setTitle(title);
        } else {
            // Title, message and button text each fall back to a string resource when
            // StringUtils.isNotEmpty rejects the argument.
            builder.setTitle(ResUtils.getStringId(context, "game_update_title"));
        }
        if (StringUtils.isNotEmpty(content)) {
            builder.setMessage(content);
        } else {
            builder.setMessage(ResUtils.getStringId(context, "game_update_content"));
        }
        if (StringUtils.isNotEmpty(button)) {
            // Both button branches do the same thing: dismiss, then restart, which ends the
            // process.
            builder.setPositiveButton(button, (dialog, which) -> {
                dialog.dismiss();
                AppUtils.restart(context, focusActivity);
            });
        } else {
            builder.setPositiveButton(ResUtils.getStringId(context, "game_update_button"), (dialog, which) -> {
                dialog.dismiss();
                AppUtils.restart(context, focusActivity);
            });
        }

        // cancelable decides whether back can close the dialog without a restart.
        builder.setCancelable(cancelable).show();
    }

    public enum AppStartMode {
        /**
         * 首次启动应用
         */
        FIRST_TIME,
        /**
         * 应用更新
         */
        FIRST_TIME_VERSION,
        /**
         * 正常启动应用
         */
        NORMAL
    }
}
