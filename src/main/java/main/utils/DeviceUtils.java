/*
 * Applies one display mode's refresh rate to a SurfaceView's surface; the method needs API 30 or
 * later.
 */
package main.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.RequiresApi;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 把显示模式 modeId 的刷新率设置到 surface 上；找不到该模式时不做改变
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void setFrameRate(Activity activity, SurfaceView surfaceView, int modeId) {
        // Looks through the default display's supported modes; the first mode whose id matches is
        // used and the method returns at once.
        for (Display.Mode mode : activity.getWindowManager().getDefaultDisplay().getSupportedModes()) {
            if (mode.getModeId() == modeId) {
                // Surface.setFrameRate is a hint to the system, given here with default
                // compatibility, so the display may still run at another rate.
                surfaceView.getHolder().getSurface().setFrameRate(mode.getRefreshRate(),
                        Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                return;
            }
        }
    }
}
