/*
 * Robolectric tests of NetworkManager requests against the local backend that TestSupport starts.
 * Each test begins with a fresh initSdk; requests report to an Answer, which records either the
 * data or the error, and Answer.await idles the main looper, where callbacks arrive, until one of
 * them has run. The tests cover token refresh signed with the app key, the video-reward placement
 * check, payment lists served first from cache and then from the backend, and how backend errors,
 * HTTP errors, repeated requests and an unreachable host reach the caller as messages.
 */
package com.dalvevo.android.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKPayment;
import com.dalvevo.android.internal.model.ESDKUser;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /** What one request's callback received. */
    private static final class Answer<T> implements RequestCallBack<T> {
        T data;
        String error;
        /**
         * Either callback sets done, so await returns on success and failure alike, and a success
         * carrying null data still counts as an answer.
         */
        boolean done;

        @Override
        public void onSuccessful(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(String error) {
            this.error = error;
            done = true;
        }

        /**
         * Runs the main looper until a callback has arrived or 10 seconds pass, then returns this
         * so the caller can chain straight to data or error.
         */
        Answer<T> await() throws InterruptedException {
            TestSupport.await(() -> done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from dropped singletons with the app config already loaded.
        TestSupport.initSdk();
    }

    /**
     * Registers a new user and makes it the stored normal user, so requests that follow carry its
     * authorization; System.nanoTime keeps the username unique on a backend that keeps users
     * across tests.
     */
    private static ESDKUser signUp(String email) throws InterruptedException {
        Answer<ESDKUser> answer = new Answer<>();
        NetworkManager.self().register(TestSupport.APP_ID, "user" + System.nanoTime(), "secret", email, null, answer);
        ESdkProperties.self().setNormalUser(answer.await().data);
        return answer.data;
    }

    @Test
    public void refreshTokenIsSignedWithTheAppKey() throws Exception {
        ESDKUser user = signUp(null);
        Answer<ESDKUser> accepted = new Answer<>();
        // refreshToken takes no user argument; it works from the stored normal user.
        NetworkManager.self().refreshToken(accepted);
        assertEquals(user.getUserId(), accepted.await().data.getUserId());
        // A refresh keeps the user id but issues a new authorization.
        assertNotEquals(user.getAuthorization(), accepted.data.getAuthorization());

        // Storing the refreshed user keeps the token current, so the changed app key is the only
        // reason the next refresh can fail.
        ESdkProperties.self().setNormalUser(accepted.data);
        // Only the app key changes, and the backend then rejects the signature, which shows the
        // request is signed with that key.
        ESdkProperties.self().setAppKey("wrong-key");
        Answer<ESDKUser> refused = new Answer<>();
        NetworkManager.self().refreshToken(refused);
        // Backend errors reach the caller as the message prefixed with a bracketed code, here 0.
        assertEquals("[0] Invalid signature", refused.await().error);
    }

    @Test
    public void videoRewardFollowsThePlacement() {
        // Returns its answer directly, with no callback or looper idling; the backend offers the
        // "home" placement and not "shop".
        assertTrue(NetworkManager.self().isVideoRewardAvailable(TestSupport.APP_ID, "home"));
        assertFalse(NetworkManager.self().isVideoRewardAvailable(TestSupport.APP_ID, "shop"));
    }

    @Test
    public void paymentsGiveTheCachedListThenTheFreshOne() throws Exception {
        signUp(null);
        // Seeds the item cache with one entry whose id the backend never sends, so the cached list
        // can be told apart from the fresh one.
        ESdkProperties.self().cacheItems("[{\"id\":\"item.cached\"}]");
        List<List<ESDKPayment>> lists = new ArrayList<>();
        NetworkManager.self().getPayments("payload", new CallBack.RequestWith<List<ESDKPayment>, String>() {
            @Override
            public void successful(List<ESDKPayment> items) {
                lists.add(items);
            }

            @Override
            public void failure(String error) {
                // Any failure fails the test on the spot instead of being recorded.
                throw new AssertionError(error);
            }
        });
        // Asserted before the looper runs at all, so getPayments must deliver the cached list
        // synchronously during the call.
        assertEquals("item.cached", lists.get(0).get(0).getId());
        // The second delivery is the backend's list, once the request completes on the looper.
        TestSupport.await(() -> lists.size() == 2);
        assertEquals("item.gem.10", lists.get(1).get(0).getId());
        assertEquals("10000", lists.get(1).get(0).getPrice());
        // The backend's list replaces the cached one: two items, the first item.gem.10 priced
        // "10000".
        assertEquals(2, lists.get(1).size());
        // The fresh list is also written to the item cache.
        assertTrue(ESdkProperties.self().getItems().contains("item.gem.50"));
    }

    @Test
    public void requestFailuresReachTheCallerAsMessages() throws Exception {
        Answer<ESDKUser> refused = new Answer<>();
        // A unique, unregistered username makes login fail with the backend's message.
        NetworkManager.self().login(TestSupport.APP_ID, "nobody" + System.nanoTime(), "x", refused);
        assertEquals("[0] Wrong username or password", refused.await().error);

        // A user whose authorization the backend does not know; this error arrives as the bare
        // "Unauthorized", with no bracketed code, unlike the errors above.
        ESdkProperties.self().setNormalUser(new Gson().fromJson("{authorization:'unknown'}", ESDKUser.class));
        Answer<ESDKUser> unauthorized = new Answer<>();
        NetworkManager.self().getUserInfo(unauthorized);
        assertEquals("Unauthorized", unauthorized.await().error);

        String email = "mail" + System.nanoTime() + "@example.com";
        signUp(email);
        Answer<Object> first = new Answer<>();
        // The first reset request for a registered email succeeds and leaves error null.
        NetworkManager.self().forgotPassword(email, first);
        assertEquals(null, first.await().error);
        Answer<Object> repeated = new Answer<>();
        // Repeating the request at once fails, and the caller gets the SDK's generic request-error
        // string rather than a message from the backend.
        NetworkManager.self().forgotPassword(email, repeated);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_request_error), repeated.await().error);

        int port;
        // Binds an ephemeral loopback port and closes the socket straight away, leaving a port
        // with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Saved so the shared tracking URL is restored even if send throws.
        String trackingUrl = System.getProperty("dalvevo.tracking.url");
        Answer<Object> unreachable = new Answer<>();
        try {
            // The property is restored right after send returns, so send must read the URL during
            // the call; the port in the error below shows it did.
            System.setProperty("dalvevo.tracking.url", "http://127.0.0.1:" + port + "/tracking");
            NetworkManager.self().send(TestSupport.APP_ID, TestSupport.APP_KEY, "", 2, new HashMap<>(), unreachable);
        } finally {
            System.setProperty("dalvevo.tracking.url", trackingUrl);
        }
        // The connection error names the refused port; the error text also serves as the
        // assertion's failure message.
        assertTrue(unreachable.await().error, unreachable.error.contains(String.valueOf(port)));
    }
}
