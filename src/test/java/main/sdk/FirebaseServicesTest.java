package main.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.network.NetworkManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.Constants.MessageNotificationKeys;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    @Test
    public void notificationMessageIsPostedOnChannel123AndDataOnlyMessageIsNot() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Bundle data = new Bundle();
        data.putString("reward", "gem");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, notifications.size());

        Bundle bundle = new Bundle();
        bundle.putString(MessageNotificationKeys.ENABLE_NOTIFICATION, "1");
        bundle.putString(MessageNotificationKeys.TITLE, "Event");
        bundle.putString(MessageNotificationKeys.BODY, "Double gems today");
        service.onMessageReceived(new RemoteMessage(bundle));
        Notification notification = notifications.getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel("123"));
        assertEquals("123", notification.getChannelId());
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double gems today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    }

    @Test
    public void refreshedTokenGoesToTheSdkAndTheNextRequestCarriesItAsFcm() throws Exception {
        Context context = TestSupport.initSdk();
        FirebaseApp.clearInstancesForTest();
        // Robolectric does not merge the libraries' manifests: add the app's Firebase component discovery entries.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[]{"iid.Registrar", "installations.FirebaseInstallationsRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:com.google.firebase." + registrar,
                    ComponentRegistrar.class.getName());
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:123456789012:android:0123456789abcdef")
                .setApiKey("AIzaSyA00000000000000000000000000000000").setProjectId("demo-project").setGcmSenderId("123456789012").build());
        ESdk.setFCMKey("stale-token");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // Without Play services Firebase has no token here: the stale one gives way to what it has.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        assertEquals(firebaseToken == null ? "" : firebaseToken, ESdkProperties.self().getFcm());

        // Then the token reaches the backend, handed in as onTokenRefresh does.
        String token = "fcm-" + System.nanoTime();
        ESdk.setFCMKey(token);
        assertTrue(sentBody(() -> NetworkManager.self().quickPlay(null)).contains("fcm=" + token));
    }

    /** The body of the first request the SDK sends while its API base points at a recorder here. */
    private static String sentBody(Runnable request) throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String api = System.getProperty("dalvevo.api.url");
        System.setProperty("dalvevo.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        TestSupport.setStatic(NetworkManager.class, "mInstance", null);
        try {
            request.run();
            TestSupport.await(() -> !bodies.isEmpty());
            return bodies.get(0);
        } finally {
            System.setProperty("dalvevo.api.url", api);
            TestSupport.setStatic(NetworkManager.class, "mInstance", null);
            server.stop(0);
        }
    }
}
