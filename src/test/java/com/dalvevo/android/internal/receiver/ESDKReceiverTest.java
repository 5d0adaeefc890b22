/*
 * Tests ESDKReceiver's handling of the install-referrer broadcast. The test class is itself a
 * BroadcastReceiver, registered for the same action in Robolectric's package manager, so it can
 * see whether ESDKReceiver hands the intent on. The test then checks that the referrer reaches the
 * backend in an install event, that later login events carry device fields but no install or
 * payment fields, and that the install data naming the trigger class persists across a fresh
 * process.
 */
package com.dalvevo.android.internal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.InstallKit;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.kit.PaymentKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Map;

/**
 * The test is also the app's other receiver of the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class ESDKReceiverTest extends BroadcastReceiver {
    /**
     * Install-referrer broadcast action both receivers are registered for.
     */
    private static final String ACTION = "com.android.vending.INSTALL_REFERRER";
    /**
     * Static so the intent is seen whichever instance of this class receives it, not only the
     * JUnit one.
     */
    private static Intent received;

    @Override
    public void onReceive(Context context, Intent intent) {
        received = intent;
    }

    @Test
    public void referrerIsSentAndHandedOnAndLaterEventsCarryOnlyTheirOwnFields() throws Exception {
        Context context = TestSupport.initSdk();
        ComponentName self = new ComponentName(context, ESDKReceiverTest.class);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Registers this class for the action so a lookup of the action's receivers finds it.
        packageManager.addReceiverIfNotPresent(self);
        packageManager.addIntentFilterForReceiver(self, new IntentFilter(ACTION));
        // A unique referrer lets this run's event be picked out from events the backend kept from
        // earlier tests.
        String referrer = "utm_source=test" + System.nanoTime();
        Intent intent = new Intent(ACTION).putExtra("referrer", referrer);

        // Called directly, as the system would call it on delivery.
        new ESDKReceiver().onReceive(context, intent);

        // Asserted without idling: the very same Intent object has already been handed on during
        // onReceive.
        assertSame(intent, received);
        TestSupport.await(() -> TestSupport.events(InstallKit.TYPE).stream()
                .anyMatch(event -> referrer.equals(((Map<?, ?>) event.get("data")).get(InstallKit.REFERRER))));
        // A recorded payment success must not leak its fields into events sent afterwards.
        PaymentKit.self().setPaymentSuccess(1L, "receipt", "item.gem.10", "10000", "VND");
        assertLoginEventHasOnlyItsOwnFields();

        TestSupport.freshProcess();
        // After a restart, compress(InstallKit.TYPE) still maps CLASS_TRIGGER to this class's
        // name, so that entry was persisted.
        assertEquals(getClass().getName(), ESdkProperties.self().compress(InstallKit.TYPE).get(InstallKit.CLASS_TRIGGER));
        // Repeats the check with state loaded from storage.
        assertLoginEventHasOnlyItsOwnFields();
    }

    private static void assertLoginEventHasOnlyItsOwnFields() throws Exception {
        // Counts existing login events so the wait below stops at the one this send adds.
        int before = TestSupport.events(LoginKit.TYPE).size();
        LoginKit.self().send();
        TestSupport.await(() -> TestSupport.events(LoginKit.TYPE).size() > before);
        List<Map<String, Object>> logins = TestSupport.events(LoginKit.TYPE);
        Map<?, ?> data = (Map<?, ?>) logins.get(logins.size() - 1).get("data");
        assertEquals(Build.MODEL, data.get("device_model"));
        assertEquals("com.dalvevo.android", data.get("bundle_identifier"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), String.valueOf(data.get("os_version")));
        assertFalse(data.containsKey(InstallKit.REFERRER));
        assertFalse(data.containsKey(InstallKit.CLASS_TRIGGER));
        // None of the payment fields may appear, even though a payment was just recorded.
        for (String field : PaymentKit.FIELDS) {
            assertFalse(field, data.containsKey(field));
        }
    }
}
