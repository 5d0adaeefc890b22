package main.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.dalvevo.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import layaair.game.config.config;
import main.model.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {

    @Test
    public void updateInfoIsTheBodyOfThePackagesVietnamJsonAndNullWhenTheServerIsDown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "{\"version\":7}".getBytes(StandardCharsets.UTF_8);
        server.createContext("/update/com.game.demo_vietnam.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
        try {
            assertEquals("{\"version\":7}", UpdateUtils.getUpdateInfo(url, "com.game.demo"));
        } finally {
            server.stop(0);
        }
        assertNull(UpdateUtils.getUpdateInfo(url, "com.game.demo"));
    }

    @Test
    public void updateDialogShowsTheConfigAndOkOpensTheDownloadUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = UpdateUtils.showUpdateDialog(activity, new AppConfig().setUpdateTitle("Version 2")
                .setUpdateContent("New heroes").setDownloadUrl("https://h/game.apk"));
        assertEquals("Version 2", shadowOf(dialog).getTitle().toString());
        assertEquals("New heroes", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://h/game.apk"), intent.getData());
    }

    @Test
    public void networkIsCheckedOnlyWhileTheEngineConfigAsksForIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(UpdateUtils.isOpenNetwork(activity));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(UpdateUtils.isOpenNetwork(activity));
        config.GetInstance().m_bCheckNetwork = false;
        try {
            assertTrue(UpdateUtils.isOpenNetwork(activity));
        } finally {
            config.GetInstance().m_bCheckNetwork = true;
        }
    }

    @Test
    public void networkDialogOpensWirelessSettingsOrFinishesTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateUtils.settingNetwork(activity, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.network_failed_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(7, settings.requestCode);
        assertFalse(activity.isFinishing());

        UpdateUtils.settingNetwork(activity, 7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
