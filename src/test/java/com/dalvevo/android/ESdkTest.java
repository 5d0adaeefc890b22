/*
 * Robolectric tests of SDK startup and of state that must outlive the process. The first test runs
 * init against the local backend and checks the install tracking event's app credentials and
 * device fields, plus the app config loaded during init. The second writes users and quick-play
 * flags through ESdkProperties, drops every singleton with TestSupport.freshProcess, and checks
 * that the values are read back from storage; it then checks that logout clears the authorization
 * but keeps the quick-play user.
 */
package com.dalvevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.InstallKit;
import com.dalvevo.android.internal.model.ESDKUser;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ESdkTest {

    @Test
    public void initSendsTheInstallEventWithDeviceFieldsAndLoadsTheConfig() throws Exception {
        // The backend is started once and kept for the whole run, so events from earlier tests are
        // still there; counting them first lets the wait find the new one. Before the first init
        // there is no backend yet, so the count is 0.
        int before = TestSupport.backend == null ? 0 : TestSupport.events(InstallKit.TYPE).size();
        TestSupport.initSdk();
        TestSupport.await(() -> TestSupport.events(InstallKit.TYPE).size() > before);

        List<Map<String, Object>> installs = TestSupport.events(InstallKit.TYPE);
        // The newest install event is the one this init sent.
        Map<String, Object> event = installs.get(installs.size() - 1);
        assertEquals("demo-app", event.get("app_id"));
        assertEquals("demo-key", event.get("app_key"));
        Map<?, ?> data = (Map<?, ?>) event.get("data");
        assertEquals(Build.MODEL, data.get("device_model"));
        // Compared as text because the number's Java type after JSON parsing need not be int.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), String.valueOf(data.get("os_version")));
        assertEquals("com.dalvevo.android", data.get("bundle_identifier"));
        assertTrue(data.containsKey("advertiser_id"));
        // The app config the backend served during init is now held by ESdkProperties.
        assertEquals("Demo App", ESdkProperties.self().getAppConfig().getName());
    }

    @Test
    public void stateTheScreensReadSurvivesAFreshProcess() throws Exception {
        TestSupport.initSdk();
        Gson gson = new Gson();
        ESdkProperties.self().setNormalUser(gson.fromJson("{user_id:'7',authorization:'tok'}", ESDKUser.class));
        ESdkProperties.self().setQuickPlayUser(gson.fromJson("{username:'guest1',password:'old'}", ESDKUser.class));
        // Setting quick play alone leaves the update flag unset, so isNotUpdateQuickPlay reads
        // true until setIsUpdatedQuickPlay(1) below.
        ESdkProperties.self().setQuickPlay(1);
        assertTrue(ESdkProperties.self().isNotUpdateQuickPlay());
        ESdkProperties.self().setIsUpdatedQuickPlay(1);
        // setKey changes the stored quick-play user's password, as the getPassword check after the
        // restart shows.
        ESdkProperties.self().setKey("new-pass");

        // freshProcess nulls the singletons and does not init again, so every value read below has
        // to come from persisted storage.
        TestSupport.freshProcess();
        ESdkProperties properties = ESdkProperties.self();
        // The app config also survives without a new init.
        assertTrue(properties.getAppConfig().isSetting05());
        assertEquals("tok", properties.authorization());
        assertEquals("7", properties.getUserId());
        assertEquals("guest1", properties.getQuickPlayUser().getUsername());
        assertEquals("new-pass", properties.getQuickPlayUser().getPassword());
        assertTrue(properties.isQuickPlay());
        assertFalse(properties.isNotUpdateQuickPlay());

        // After logout and another restart the authorization reads as an empty string rather than
        // null, while the quick-play user stays stored.
        ESdk.logout();
        TestSupport.freshProcess();
        assertEquals("", ESdkProperties.self().authorization());
        assertNotNull(ESdkProperties.self().getQuickPlayUser());
    }
}
