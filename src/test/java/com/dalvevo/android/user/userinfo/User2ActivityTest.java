/*
 * Drives User2Activity and the MenuFragment it hosts in Robolectric, using TestSupport to
 * initialise the SDK and to collect successes, failures and the latest dialog text. The helpers
 * make a new account and store it as the normal user, open the activity on an open_type (0 account
 * form, 1 change password), wait out late backend answers and flip boolean flags in the stored app
 * config. Password changes are confirmed by logging in directly against the backend with the old
 * and the new password.
 */
package com.dalvevo.android.user.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.user.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class User2ActivityTest {
    /**
     * The shared password for every account these tests make.
     */
    public static final String PASS = "pass-1";
    /**
     * Dialog texts the tests compare against exactly.
     */
    private static final String UPDATED = "Updated successfully.";
    private static final String REQUIRED = "Please fill in all required fields.";

    @Before
    public void setUp() throws Exception {
        TestSupport.initSdk();
    }

    /**
     * Returns whatever the callback got: an ESDKUser on success or, as the tests check, an
     * Exception on refusal.
     */
    public static Object login(String username, String password) throws InterruptedException {
        return TestSupport.<ESDKUser>answer(cb -> NetworkManager.self().login(TestSupport.APP_ID, username, password, cb));
    }

    /** A new account at the stand-in, logged in and stored as the normal user, as LoginActivity does. */
    public static ESDKUser signIn() throws InterruptedException {
        String name = "u" + System.nanoTime();
        // Registered with an empty email, so the account tests can fill one in later.
        TestSupport.<ESDKUser>answer(cb -> NetworkManager.self().register(TestSupport.APP_ID, name, PASS, "", name, cb));
        ESDKUser user = (ESDKUser) login(name, PASS);
        // The user stored is the one login returns, not the registration's answer.
        ESdkProperties.self().setNormalUser(user);
        return user;
    }

    public static User2Activity open(Intent intent) {
        // setup() runs the activity to resumed, so its fragments are attached when it returns.
        return Robolectric.buildActivity(User2Activity.class, intent).setup().get();
    }

    private static User2Activity open(int type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), User2Activity.class).putExtra("open_type", type));
    }

    /** Lets late backend answers arrive. */
    public static void settle() throws InterruptedException {
        // The condition only watches the clock, so this waits a fixed half second, for checks
        // where a refusal leaves nothing to wait on.
        long end = System.currentTimeMillis() + 500;
        TestSupport.await(() -> System.currentTimeMillis() > end);
    }

    public static void setting(String name, boolean on) {
        // Edits the config's JSON text: setting("setting05", false) replaces "setting05":true with
        // "setting05":false. If the flag is absent or already has that value, the text stays as it
        // was.
        String config = ESdkProperties.self().getAppConfig().toString();
        ESdkProperties.self().setAppConfig(config.replace("\"" + name + "\":" + !on, "\"" + name + "\":" + on));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Each password field has the id ed_password inside its own wrapper, so every lookup goes
     * through the wrapper; the form is then applied.
     */
    private static void passwords(View root, String current, String newPass, String confirm) {
        type(root.findViewById(R.id.layout_ed_current_password), R.id.ed_password, current);
        type(root.findViewById(R.id.layout_ed_new_password), R.id.ed_password, newPass);
        type(root.findViewById(R.id.layout_ed_confirm_password), R.id.ed_password, confirm);
        root.findViewById(R.id.bt_apply).performClick();
    }

    @Test
    public void accountShowsUserAndConfigAndAnUpdateReachesTheHost() throws Exception {
        ESDKUser user = signIn();
        User2Activity activity = open(0);
        View root = activity.findViewById(R.id.fl_activity);
        // The account fields fill in asynchronously, so the test waits for the username before
        // reading the labels.
        TestSupport.await(() -> text(root, R.id.ed_username).equals(user.getUsername()));
        assertEquals("Demo App", text(root, R.id.tv_app_name));
        assertEquals("1900000000", text(root, R.id.tv_hotline_value));

        String email = user.getUsername() + "@mail.test";
        type(root, R.id.ed_email, email);
        type(root, R.id.ed_phone, "0901234567");
        root.findViewById(R.id.bt_update_player).performClick();
        // While the dialog shows, successes is still empty; the host hears of the update only once
        // the dialog closes.
        TestSupport.await(() -> UPDATED.equals(TestSupport.dialogText()));
        assertTrue(TestSupport.successes.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertEquals(List.of(UPDATED), TestSupport.successes);
        assertTrue(activity.isFinishing());

        // the backend keeps them: the next visit loads them, the email no longer editable
        View again = open(0).findViewById(R.id.fl_activity);
        // The phone arrives from the backend after the screen opens, so the test waits for it.
        TestSupport.await(() -> text(again, R.id.ed_phone).equals("0901234567"));
        assertEquals(email, text(again, R.id.ed_email));
        assertFalse(again.findViewById(R.id.ed_email).isEnabled());
    }

    @Test
    public void accountUpdateNeedsBothEmailAndPhone() throws Exception {
        ESDKUser user = signIn();
        View root = open(0).findViewById(R.id.fl_activity);
        TestSupport.await(() -> text(root, R.id.ed_username).equals(user.getUsername()));
        type(root, R.id.ed_email, "only@mail.test");
        root.findViewById(R.id.bt_update_player).performClick();
        // A refusal leaves nothing to wait for, so settle lets any backend answer arrive before
        // the dialog is read.
        settle();
        assertEquals(REQUIRED, TestSupport.dialogText());

        // Phone without email is refused the same way, and neither attempt reports a success.
        type(root, R.id.ed_email, "");
        type(root, R.id.ed_phone, "0901234567");
        root.findViewById(R.id.bt_update_player).performClick();
        settle();
        assertEquals(REQUIRED, TestSupport.dialogText());
        assertTrue(TestSupport.successes.isEmpty());
    }

    @Test
    public void sideButtonsSwitchScreensHotlineDialsAndCloseFinishes() throws Exception {
        User2Activity activity = open(0);
        RecyclerView buttons = activity.findViewById(R.id.rv_list_button);
        // The side list fills after start; its second button opens change password, shown by the
        // confirm field appearing and the update button going away.
        TestSupport.await(() -> buttons.getChildCount() == 2);
        buttons.getChildAt(1).performClick();
        // Runs the fragment swap now so the views below are looked up on the new screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.findViewById(R.id.layout_ed_confirm_password));
        assertNull(activity.findViewById(R.id.bt_update_player));

        activity.findViewById(R.id.tv_hotline_value).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Action and data are compared as one string.
        assertEquals(Intent.ACTION_DIAL + " tel:1900000000", dial.getAction() + " " + dial.getData());
        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordLogsInAgainWithTheNewPassword() throws Exception {
        ESDKUser user = signIn();
        passwords(open(1).findViewById(R.id.fl_activity), PASS, "new-pass", "new-pass");
        TestSupport.await(() -> UPDATED.equals(TestSupport.dialogText()));

        ESDKUser stored = ESdkProperties.self().getNormalUser();
        assertEquals(user.getUsername(), stored.getUsername());
        // The new password triggers a fresh login: the stored user keeps its name but gets a new
        // authorization, and a LoginKit event is sent for its id.
        assertNotEquals(user.getAuthorization(), stored.getAuthorization());
        TestSupport.await(() -> TestSupport.events(LoginKit.TYPE).stream()
                .anyMatch(event -> user.getUserId().equals(event.get("user_id"))));
        // The backend now refuses the old password and accepts the new one.
        assertTrue(login(user.getUsername(), PASS) instanceof Exception);
        assertTrue(login(user.getUsername(), "new-pass") instanceof ESDKUser);
    }

    @Test
    public void changePasswordRefusalsShowDialogsAndKeepThePassword() throws Exception {
        ESDKUser user = signIn();
        View root = open(1).findViewById(R.id.fl_activity);
        // A missing confirmation is refused with REQUIRED right away.
        passwords(root, PASS, "new-pass", "");
        assertEquals(REQUIRED, TestSupport.dialogText());
        // A confirmation that differs only in case is a mismatch.
        passwords(root, PASS, "new-pass", "NEW-PASS");
        settle();
        assertEquals("Passwords do not match.", TestSupport.dialogText());
        // A wrong current password goes to the backend, and its message shows with the bracketed
        // code.
        passwords(root, "wrong-pass", "new-pass", "new-pass");
        TestSupport.await(() -> "[0] Wrong current password".equals(TestSupport.dialogText()));

        // After all three refusals the old password still works and the host got no failure.
        assertTrue(login(user.getUsername(), PASS) instanceof ESDKUser);
        assertTrue(TestSupport.failures.isEmpty());
    }

    @Test
    public void aFailedReLoginReachesTheHostOnFailure() throws Exception {
        signIn();
        // a quick-play session whose quick-play account is gone: the re-login has no username
        ESdkProperties.self().setQuickPlay(1);
        User2Activity activity = open(1);
        passwords(activity.findViewById(R.id.fl_activity), PASS, "new-pass", "new-pass");
        // The failed re-login reaches the host's failure list with the backend's message, shows no
        // dialog and leaves the activity open.
        TestSupport.await(() -> !TestSupport.failures.isEmpty());
        assertEquals(List.of("[0] Wrong username or password"), TestSupport.failures);
        assertEquals("", TestSupport.dialogText());
        assertFalse(activity.isFinishing());
    }

    /**
     * Puts a new MenuFragment into layout_fragment with a listener that records "index:type"
     * strings; commitNow attaches it at once, so its first report is already in the list on
     * return.
     */
    private static List<String> hostMenu(User2Activity activity) {
        List<String> calls = new ArrayList<>();
        MenuFragment menu = new MenuFragment();
        menu.setOnMenuItemClickListener((index, type) -> calls.add(index + ":" + type));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, menu).commitNow();
        return calls;
    }

    @Test
    public void menuReportsRemappedEntriesAndKeepsOneSelected() {
        User2Activity activity = open(0);
        List<String> calls = hostMenu(activity);
        // The views of menu entries 0 to 3, in order.
        int[] ids = {R.id.view_account, R.id.view_change_password, R.id.view_1, R.id.view_2};
        // portrait starts at entry 2, reported as 0
        assertEquals(List.of("0:1"), calls);
        assertTrue(activity.findViewById(ids[2]).isSelected());
        // Taps entries 3, 1 and 0: entry 3 is reported as 2 and entries 1 and 0 as themselves,
        // each with type 1.
        for (int entry : new int[]{3, 1, 0}) {
            activity.findViewById(ids[entry]).performClick();
        }
        assertEquals(List.of("0:1", "2:1", "1:1", "0:1"), calls);
        // Selection follows the last tap, so only entry 0 ends up selected.
        for (int entry = 0; entry < 4; entry++) {
            assertEquals(entry == 0, activity.findViewById(ids[entry]).isSelected());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeMenuStartsAtAccountAndEntry3FollowsSettings05And06() {
        // With setting05 off and setting06 on, landscape starts at the account entry; tapping
        // view_1 adds no report and leaves it unselected, while view_2 reports 2 with type 0.
        setting("setting05", false);
        setting("setting06", true);
        User2Activity activity = open(0);
        List<String> calls = hostMenu(activity);
        assertEquals(List.of("0:1"), calls);
        activity.findViewById(R.id.view_1).performClick();
        activity.findViewById(R.id.view_2).performClick();
        assertEquals(List.of("0:1", "2:0"), calls);
        assertFalse(activity.findViewById(R.id.view_1).isSelected());

        // With setting06 off as well, a new menu hides view_2.
        setting("setting06", false);
        hostMenu(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.view_2).getVisibility());
    }
}
