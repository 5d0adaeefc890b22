package main.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvevo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Proxy;

import main.utils.AppUtils.AppStartMode;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void appStartIsFirstTimeThenNormalThenFirstTimeVersionAfterAnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AppStartMode.FIRST_TIME, AppUtils.checkAppStart(context));
        assertEquals(AppStartMode.NORMAL, AppUtils.checkAppStart(context));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode++;
        assertEquals(AppStartMode.FIRST_TIME_VERSION, AppUtils.checkAppStart(context));
        assertEquals(AppStartMode.NORMAL, AppUtils.checkAppStart(context));
    }

    @Test
    public void windowHelpersActOnTheActivityWindowAndTheGameSurface() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float[] frameRate = {0};
        // Robolectric's surface holder has no surface: this one records the frame rate set on it.
        Surface surface = new Surface() {
            @Override
            public void setFrameRate(float rate, int compatibility) {
                frameRate[0] = rate;
            }
        };
        SurfaceView game = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface);
            }
        };
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(new TextView(activity));
        layout.addView(game);
        activity.setContentView(layout);
        assertSame(game, AppUtils.findSurfaceView(layout));
        assertNull(AppUtils.findSurfaceView(new FrameLayout(activity)));

        AppUtils.hideNavigationBar(activity);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        AppUtils.screenBrightness(activity, 0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        AppUtils.screenOn(activity, true);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.screenOn(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 1920, 60f), new Display.Mode(2, 1080, 1920, 90f));
        AppUtils.setDisplayModeId(activity, 2, game);
        assertEquals(90f, frameRate[0], 0f);
    }

    @Test
    public void restartDialogWithEmptyTextsTakesTheStringsByResourceName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.showRestartDialog(activity, Activity.class, "", null, "", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.game_update_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.game_update_content), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.game_update_button),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
