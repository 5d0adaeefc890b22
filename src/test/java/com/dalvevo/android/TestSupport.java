package com.dalvevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.InstallKit;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.kit.PaymentKit;
import com.dalvevo.android.internal.kit.QuickPlayKit;
import com.dalvevo.android.internal.kit.RegisterKit;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.storage.PrefUtil;
import com.dalvevo.stub.BackendStub;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the SDK as a host would, against the backend stand-in on this machine. Retrofit is made to
 * deliver its callbacks on the main looper, as on a phone; tests idle the looper until they arrive.
 */
public final class TestSupport {
    public static final String APP_ID = "demo-app";
    public static final String APP_KEY = "demo-key";

    public static BackendStub backend;

    /** What the host's ESDKCallBack received. */
    public static final List<String> successes = new ArrayList<>();
    public static final List<String> failures = new ArrayList<>();

    public static final ESDKCallBack HOST = new ESDKCallBack() {
        @Override
        public void onSuccess(String result) {
            successes.add(result);
        }

        @Override
        public void onFailure(String error) {
            failures.add(error);
        }
    };

    private TestSupport() {
    }

    /** A fresh process: no SDK state, the backend running, then the host's init. */
    public static Context initSdk(String appId, String appKey) throws Exception {
        freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        ESdk.init(context, appId, appKey, HOST);
        await(() -> ESdkProperties.self().getAppConfig() != null);
        return context;
    }

    public static Context initSdk() throws Exception {
        return initSdk(APP_ID, APP_KEY);
    }

    /** Drops the process-wide singletons, as a new process would start without them. */
    public static void freshProcess() throws Exception {
        if (backend == null) {
            backend = BackendStub.start(0);
            System.setProperty("dalvevo.api.url", backend.apiBaseUrl());
            System.setProperty("dalvevo.tracking.url", backend.trackingUrl());
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
            System.setProperty("java.vm.name", vm);
        }
        // Android creates the providers a manifest declares before the app runs; Robolectric leaves it to the test.
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dalvevo.android.FacebookInitProvider");
        }
        for (Class<?> type : new Class<?>[]{ESdkProperties.class, PrefUtil.class, InstallKit.class, LoginKit.class,
                RegisterKit.class, QuickPlayKit.class, PaymentKit.class}) {
            setStatic(type, "mInstance", null);
        }
        setStatic(ESdk.class, "mContext", RuntimeEnvironment.getApplication());
        ESdk.mCallBack = HOST;
        successes.clear();
        failures.clear();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The backend's answer to one request: the data ("ok" for none) or an Exception with its message. */
    public static <T> Object answer(Consumer<RequestCallBack<T>> request) throws InterruptedException {
        List<Object> answer = new ArrayList<>();
        request.accept(new RequestCallBack<T>() {
            @Override
            public void onSuccessful(T data) {
                answer.add(data == null ? "ok" : data);
            }

            @Override
            public void onFailure(String error) {
                answer.add(new Exception(error));
            }
        });
        await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    /** The text of the message dialog on screen, "" when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text_view);
        return text == null ? "" : text.getText().toString();
    }

    /** The tracking events of one type the backend has received. */
    public static List<Map<String, Object>> events(int type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : backend.events()) {
            if (((Number) event.get("event_type")).intValue() == type) {
                found.add(event);
            }
        }
        return found;
    }
}
