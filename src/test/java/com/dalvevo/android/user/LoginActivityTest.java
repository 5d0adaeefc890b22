/*
 * Drives LoginActivity screen by screen in Robolectric, with TestSupport initialising the SDK
 * before each test and collecting what reaches the host: success messages, failures, the latest
 * dialog's text and the events sent per kit type. The "open_type" extra picks the first screen (0
 * login menu, 1 account form, 2 forgot password, 3 register, 4 protect guest, 5 support, 6
 * quick-play info). Helpers tap views, idle the main looper and read the fragment in layout_main.
 * Backend calls are awaited through TestSupport, and names built from System.nanoTime keep the
 * accounts of different tests apart.
 */
package com.dalvevo.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.kit.QuickPlayKit;
import com.dalvevo.android.internal.kit.RegisterKit;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PASSWORD = "pass-1";

    @Before
    public void setUp() throws Exception {
        TestSupport.initSdk();
    }

    /**
     * setup() runs the activity through create, start and resume, so its first fragment is already
     * attached when it is returned.
     */
    private LoginActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("open_type", type);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * With the config TestSupport.initSdk loads, every option on the menu is visible: account
     * login, Facebook, Google and quick play.
     */
    @Test
    public void loginMenuShowsTheOptionsTheConfigEnables() {
        LoginActivity activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_facebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_google).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_quick_play).getVisibility());
    }

    @Test
    public void loginMenuDialsTheHotlineAndOpensRegisterAndSupport() {
        LoginActivity a = open(0);
        // The hotline text is the config's number; tapping it starts an ACTION_DIAL intent with a
        // tel: URI for the same digits.
        assertEquals("1900000000", ((TextView) a.findViewById(R.id.tv_hotline_value)).getText().toString());
        click(a, R.id.tv_hotline_value);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1900000000", dial.getDataString());
        click(a, R.id.tv_register);
        // Register replaces the menu, and iv_back pops back to the menu so that cv_support can be
        // tapped.
        assertTrue(screen(a) instanceof RegisterFragment);
        click(a, R.id.iv_back);
        click(a, R.id.cv_support);
        assertTrue(screen(a) instanceof SupportFragment);
    }

    @Test
    public void accountLoginStoresTheUserClearsQuickPlayAndFinishes() throws Exception {
        String name = "acc" + System.nanoTime();
        account(name, null);
        // Quick play is switched on first so the test can check that a normal login turns it off.
        ESdkProperties.self().setQuickPlay(1);
        LoginActivity a = open(1);
        // With both fields empty the form refuses with str_require.
        click(a, R.id.bt_login);
        assertEquals(str(R.string.str_require), TestSupport.dialogText());
        closeDialog();
        type(a, R.id.ed_username, name);
        type(a, R.id.ed_password, "wrong");
        // The login button ignores a second tap within a second of the last one, so each retry
        // waits first.
        later();
        click(a, R.id.bt_login);
        TestSupport.await(() -> !TestSupport.dialogText().isEmpty());
        // The backend's refusal reaches the dialog with a bracketed code before its message.
        assertEquals("[0] Wrong username or password", TestSupport.dialogText());
        type(a, R.id.ed_password, PASSWORD);
        later();
        click(a, R.id.bt_login);
        // Success is reported through TestSupport.successes, and its first entry names the user.
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        ESDKUser user = ESdkProperties.self().getNormalUser();
        assertEquals(name, user.getUsername());
        assertTrue(TestSupport.successes.get(0).contains(name));
        // A successful login clears the quick-play flag, finishes the activity and sends exactly
        // one LoginKit event for the user's id.
        assertFalse(ESdkProperties.self().isQuickPlay());
        assertTrue(a.isFinishing());
        awaitSent(LoginKit.TYPE, user, 1);
    }

    @Test
    public void registerFormStoresTheUserAndAnExistingNameGetsTheBackendMessage() throws Exception {
        String name = "reg" + System.nanoTime();
        LoginActivity a = open(3);
        type(a, R.id.ed_username, name);
        type(a, R.id.ed_password, PASSWORD);
        type(a, R.id.ed_email, name + "@mail.test");
        // This first attempt gives an email; the repeat below leaves it blank.
        click(a, R.id.bt_register);
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        ESDKUser user = ESdkProperties.self().getNormalUser();
        assertEquals(name, user.getUsername());
        assertTrue(TestSupport.successes.get(0).contains(name));
        assertTrue(a.isFinishing());
        // One registration sends both a RegisterKit and a LoginKit event, once each.
        awaitSent(RegisterKit.TYPE, user, 1);
        awaitSent(LoginKit.TYPE, user, 1);

        // Registering the same name again in a new activity shows the backend's message instead of
        // storing a user.
        LoginActivity again = open(3);
        type(again, R.id.ed_username, name);
        type(again, R.id.ed_password, PASSWORD);
        click(again, R.id.bt_register);
        TestSupport.await(() -> !TestSupport.dialogText().isEmpty());
        assertEquals("[0] Username already exists", TestSupport.dialogText());
    }

    @Test
    public void webRegistrationOpensTheSetting23Page() throws Exception {
        // Reinitialises the SDK with another app whose config hides quick play and sends
        // registration to a web page.
        TestSupport.initSdk("web-app", "web-key");
        // The demo app's stored config answers initSdk's wait; wait for the web app's own.
        TestSupport.await(() -> ESdkProperties.self().getAppConfig().isSetting22());
        LoginActivity a = open(0);
        assertEquals(View.GONE, a.findViewById(R.id.rl_quick_play).getVisibility());
        click(a, R.id.tv_register);
        // Here the register screen hides the username field, and its button starts WebViewActivity
        // with the config's register address as the "url" extra.
        assertEquals(View.GONE, a.findViewById(R.id.layout_ed_user_name).getVisibility());
        click(a, R.id.bt_register);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalvevo.android.internal.ui.base.WebViewActivity", web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/register", web.getStringExtra("url"));
    }

    @Test
    public void forgotPasswordSendsRecoveryAndItsDialogEndsTheScreen() throws Exception {
        String email = "fp" + System.nanoTime() + "@mail.test";
        // The account owns the email, so recovery finds that address and not the "nobody"-prefixed
        // one.
        account("fp" + System.nanoTime(), email);
        LoginActivity a = open(2);
        click(a, R.id.bt_forgot);
        assertEquals(str(R.string.str_require), TestSupport.dialogText());
        closeDialog();
        type(a, R.id.ed_email, "nobody" + email);
        click(a, R.id.bt_forgot);
        TestSupport.await(() -> !TestSupport.dialogText().isEmpty());
        assertEquals("[0] Email not found", TestSupport.dialogText());
        closeDialog();
        type(a, R.id.ed_email, email);
        click(a, R.id.bt_forgot);
        TestSupport.await(() -> !TestSupport.dialogText().isEmpty());
        assertEquals(str(R.string.str_recover_acc_info_is_sent), TestSupport.dialogText());
        // The success dialog leaves the activity running; closing it is what finishes the
        // activity.
        assertFalse(a.isFinishing());
        closeDialog();
        assertTrue(a.isFinishing());
    }

    @Test
    public void quickPlayMakesAGuestThenLogsInWithItAndOpensSupportWhileUnprotected() throws Exception {
        // The first quick play makes a guest and logs it in, sending one QuickPlayKit, one
        // RegisterKit and one LoginKit event for the guest's id.
        ESDKUser guest = quickPlay(open(0));
        assertEquals(guest.getUserId(), ESdkProperties.self().getQuickPlayUser().getUserId());
        awaitSent(QuickPlayKit.TYPE, guest, 1);
        awaitSent(RegisterKit.TYPE, guest, 1);
        awaitSent(LoginKit.TYPE, guest, 1);

        LoginActivity again = open(0);
        // A second quick play reuses the stored guest: same id, a second LoginKit event, still one
        // QuickPlayKit event.
        assertEquals(guest.getUserId(), quickPlay(again).getUserId());
        awaitSent(LoginKit.TYPE, guest, 2);
        assertEquals(1, sent(QuickPlayKit.TYPE, guest));
        // Support is not started at once; advancing the main looper's clock by 100 ms runs the
        // delayed start.
        assertNull(shadowOf(again).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent support = shadowOf(again).getNextStartedActivity();
        // The delayed intent opens support with open_type 5 for the unprotected guest, and the
        // support screen it opens shows no back arrow.
        assertEquals(5, support.getIntExtra("open_type", 0));
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, support).setup().get();
        assertTrue(screen(shown) instanceof SupportFragment);
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.iv_back).getVisibility());
    }

    @Test
    public void facebookFirstLoginSendsRegisterTooAndLaterLoginsDoNot() throws Exception {
        String token = "fb" + System.nanoTime();
        LoginActivity a = open(0);
        facebook(a, Activity.RESULT_OK, token);
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        ESDKUser user = ESdkProperties.self().getNormalUser();
        // The first login with a new token comes back with login count 0 and sends a RegisterKit
        // event along with the LoginKit one.
        assertEquals(0, user.getLoginCount());
        assertTrue(a.isFinishing());
        awaitSent(RegisterKit.TYPE, user, 1);
        awaitSent(LoginKit.TYPE, user, 1);

        // Clearing the list lets the await below detect the second login rather than the first.
        TestSupport.successes.clear();
        facebook(open(0), Activity.RESULT_OK, token);
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        assertEquals(user.getUserId(), ESdkProperties.self().getNormalUser().getUserId());
        // The same token logs into the same user; the second login adds a LoginKit event but no
        // second RegisterKit.
        awaitSent(LoginKit.TYPE, user, 2);
        assertEquals(1, sent(RegisterKit.TYPE, user));
    }

    @Test
    public void facebookCancelOrErrorAsksToCheckTheFacebookAccount() throws Exception {
        LoginActivity a = open(0);
        // A cancel with no result data asks the user to check the Facebook account.
        facebook(a, Activity.RESULT_CANCELED, null);
        assertEquals(str(R.string.str_check_facebook_account), TestSupport.dialogText());
        closeDialog();
        // later() clears the one-second tap gate so the second Facebook tap counts.
        later();
        facebook(a, Activity.RESULT_OK, null);
        assertEquals(str(R.string.str_check_facebook_account), TestSupport.dialogText());
        // OK with no data gives the same dialog, and nothing is reported as a success.
        assertTrue(TestSupport.successes.isEmpty());
    }

    @Test
    public void googleIdTokenLogsInAndAFailedSignInAsksToCheckTheGoogleAccount() throws Exception {
        LoginActivity a = open(0);
        // An empty result intent carries no account, which the screen treats as a failed sign-in.
        google(a, new Intent());
        assertEquals(str(R.string.str_check_google_account), TestSupport.dialogText());
        closeDialog();
        // The account as the sign-in activity hands it back; zaa is the library's factory with an id token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g1", "gg" + System.nanoTime(), null, null, null,
                null, null, 0L, "g1", new HashSet<>());
        // The account travels in the extra the screen reads the sign-in from; its id token logs in
        // and, for a new id, sends RegisterKit and LoginKit.
        google(a, new Intent().putExtra("googleSignInAccount", account));
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        ESDKUser user = ESdkProperties.self().getNormalUser();
        assertTrue(a.isFinishing());
        awaitSent(RegisterKit.TYPE, user, 1);
        awaitSent(LoginKit.TYPE, user, 1);
    }

    @Test
    public void supportOffersProtectAndRestoreOnlyForAQuickPlayUser() throws Exception {
        LoginActivity a = open(5);
        assertEquals("3.0.0", ((TextView) a.findViewById(R.id.tv_version_name)).getText().toString());
        // Opened directly with open_type 5 the back arrow is visible, unlike the support screen
        // started after quick play.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_back).getVisibility());
        // Without a quick-play user both buttons refuse with str_not_have_quickplay.
        for (int button : new int[]{R.id.bt_protect_account, R.id.bt_restore_account}) {
            click(a, button);
            assertEquals(str(R.string.str_not_have_quickplay), TestSupport.dialogText());
            closeDialog();
        }
        // A guest parsed from JSON with only a user_id and a username is enough for both buttons
        // to open their screens.
        ESdkProperties.self().setQuickPlayUser(user("{\"user_id\":\"0\",\"username\":\"guest0\"}"));
        click(a, R.id.bt_protect_account);
        assertTrue(screen(a) instanceof QPUpdateInfoFragment);
        click(a, R.id.iv_back);
        click(a, R.id.bt_restore_account);
        assertTrue(screen(a) instanceof PlayNowInfoFragment);
        click(a, R.id.iv_back);
        // Once the guest is marked as updated, protect refuses with str_update_once instead of
        // opening its form.
        ESdkProperties.self().setIsUpdatedQuickPlay(1);
        click(a, R.id.bt_protect_account);
        assertEquals(str(R.string.str_update_once), TestSupport.dialogText());
    }

    @Test
    public void protectingTheGuestRefusesBadInputAndTheNextQuickPlayUsesTheNewPassword() throws Exception {
        ESDKUser guest = quickPlay(open(0));
        LoginActivity a = open(4);
        // An empty form is refused with str_require.
        click(a, R.id.bt_update);
        assertEquals(str(R.string.str_require), TestSupport.dialogText());
        closeDialog();
        String email = "qp" + System.nanoTime() + "@mail.test";
        type(a, R.id.ed_email, email);
        // Passwords that differ only in case count as a mismatch.
        passwords(a, "Secret1", "secret1");
        click(a, R.id.bt_update);
        assertEquals(str(R.string.str_confirm_pass_error), TestSupport.dialogText());
        closeDialog();
        // Had the refused pair gone out, the backend would now say the account is already protected.
        passwords(a, "Secret2", "Secret2");
        click(a, R.id.bt_update);
        TestSupport.await(() -> !TestSupport.dialogText().isEmpty());
        assertEquals(str(R.string.str_update_success), TestSupport.dialogText());
        closeDialog();
        // After its dialog closes the activity finishes, the not-updated flag is cleared and the
        // guest stored locally carries the new email.
        assertTrue(a.isFinishing());
        assertFalse(ESdkProperties.self().isNotUpdateQuickPlay());
        assertEquals(email, ESdkProperties.self().getQuickPlayUser().getEmail());

        LoginActivity next = open(0);
        // Quick play still finds the same guest after protection, and now no support screen is
        // started after the delay.
        assertEquals(guest.getUserId(), quickPlay(next).getUserId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void quickPlayInfoShowsTheFilledRowsAndCopiesTheUsername() {
        // The email "undefined" counts as empty, so its row is hidden while the phone row shows.
        ESdkProperties.self().setQuickPlayUser(user("{\"username\":\"guest7\",\"phone\":\"0900\",\"email\":\"undefined\"}"));
        LoginActivity a = open(6);
        assertEquals("0900", ((TextView) a.findViewById(R.id.ed_phone)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ed_phone_number).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_ed_email).getVisibility());
        // Tapping the username copies it to the clipboard and confirms with a toast.
        click(a, R.id.ed_username);
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("guest7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.str_copied_username_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPopsOneScreenAndCloseFinishes() {
        LoginActivity a = open(0);
        // rl_login opens the account form and tv_forgot stacks forgot password on top; each
        // iv_back then pops one screen.
        click(a, R.id.rl_login);
        assertTrue(screen(a) instanceof Login100dFragment);
        click(a, R.id.tv_forgot);
        assertTrue(screen(a) instanceof ForgotPasswordFragment);
        click(a, R.id.iv_back);
        assertTrue(screen(a) instanceof Login100dFragment);
        click(a, R.id.iv_back);
        assertTrue(screen(a) instanceof LoginFragment);
        assertFalse(a.isFinishing());
        // iv_close finishes the activity from the menu.
        click(a, R.id.iv_close);
        assertTrue(a.isFinishing());

        // a return from the background keeps the screen; Back on the first screen finishes
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup();
        click(c.get(), R.id.rl_login);
        // Sends the activity to the background and back; the account form has to still be on
        // screen afterwards.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(c.get()) instanceof Login100dFragment);
        click(c.get(), R.id.iv_back);
        assertTrue(screen(c.get()) instanceof LoginFragment);
        // Back on the menu finishes the activity.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void aSecondTapWithinASecondIsIgnored() throws Exception {
        LoginActivity a = open(1);
        // The first tap shows str_require; a tap right after its dialog closes is dropped, so no
        // dialog shows, and after later() a tap counts again.
        click(a, R.id.bt_login);
        closeDialog();
        click(a, R.id.bt_login);
        assertEquals("", TestSupport.dialogText());
        later();
        click(a, R.id.bt_login);
        assertEquals(str(R.string.str_require), TestSupport.dialogText());
    }

    // ---- helpers ----

    private static void click(Activity a, int id) {
        // Idling the main looper after the click runs the posted work, fragment transactions and
        // dialogs before the test checks anything.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The protect form's two fields share one id inside their own wrappers. */
    private static void passwords(Activity a, String password, String confirm) {
        ((EditText) a.findViewById(R.id.layout_ed_password).findViewById(R.id.ed_password)).setText(password);
        ((EditText) a.findViewById(R.id.layout_ed_confirm_password).findViewById(R.id.ed_password)).setText(confirm);
    }

    /** Lets a second pass (isEnoughTime reads the wall clock), so the next gated tap counts. */
    private static void later() throws InterruptedException {
        // 1100 ms leaves 100 ms of margin over the one-second gate.
        Thread.sleep(1100);
    }

    private static Fragment screen(LoginActivity a) {
        // Each screen is placed in layout_main, so the fragment there is the one on display.
        return a.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void closeDialog() {
        // Only the latest dialog is closed, through its R.id.button view.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
    }

    private static ESDKUser user(String json) {
        // Gson fills only the fields the JSON names; the rest keep their defaults.
        return new Gson().fromJson(json, ESDKUser.class);
    }

    private static long sent(int type, ESDKUser user) {
        // Counts events of the kit type whose "user_id" equals this user's id; an event with no
        // user_id doesn't match.
        return TestSupport.events(type).stream().filter(e -> user.getUserId().equals(e.get("user_id"))).count();
    }

    private static void awaitSent(int type, ESDKUser user, int count) throws InterruptedException {
        // Waits until at least count events have arrived, then asserts exactly count, so an extra
        // event fails the test.
        TestSupport.await(() -> sent(type, user) >= count);
        assertEquals(count, sent(type, user));
    }

    /** An account made at the backend beforehand. */
    private static void account(String name, String email) throws InterruptedException {
        // Registers directly through NetworkManager with the test app id and the shared PASSWORD,
        // and waits for the backend's answer.
        TestSupport.<ESDKUser>answer(cb -> NetworkManager.self().register(TestSupport.APP_ID, name, PASSWORD, email, name, cb));
    }

    private static ESDKUser quickPlay(LoginActivity a) throws InterruptedException {
        // Clearing successes first makes the await see this login and not an earlier one; the
        // guest is then read back as the stored normal user.
        TestSupport.successes.clear();
        click(a, R.id.rl_quick_play);
        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        return ESdkProperties.self().getNormalUser();
    }

    /**
     * Taps Facebook and hands back what the Facebook activity returns: a token result built by the
     * library's own factory for the request it was started with, or no data (cancel, or error on OK).
     */
    private static void facebook(LoginActivity a, int resultCode, String token) throws Exception {
        // Logging out first clears any token an earlier call left with the library.
        LoginManager.getInstance().logOut();
        click(a, R.id.tv_facebook);
        // The library starts its own activity for a result; that started intent carries the login
        // request the result has to match.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent result = null;
        if (token != null) {
            Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                    Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            // createTokenResult is not public, so it is looked up by name with the request's own
            // class and made accessible before it is invoked.
            Method create = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
        }
        // Delivers the result for the started intent as the framework would, then idles so the
        // callback's UI work runs.
        shadowOf(a).receiveResult(started, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the sign-in activity's result to the login screen as Android does. Tapping Google first is
     * left out: its client checks Play services' manifest version, which only a host's merged manifest has.
     */
    private static void google(LoginActivity a, Intent result) {
        // RESULT_OK is passed in both cases, so whether the sign-in fails depends on whether the
        // intent carries an account.
        screen(a).onActivityResult(1533, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
