/*
 * Robolectric tests of the in-app purchase path: User2Activity's buy flow, the PaymentFragment
 * item list, resending stored purchases, backend verification and signature checks. No billing
 * connection exists in these tests, so paid() pulls the purchase listener out of the activity's
 * IABHelper by reflection and calls it with a successful result, as the billing library would
 * after a payment. A paid purchase stays in preferences under str_in_app_purchase until the
 * backend accepts it; the tests then check the host callback, the payment tracking event and
 * whether AppsFlyer logged an event. Order ids include System.nanoTime because the backend keeps
 * orders across tests and refuses one it has already processed.
 */
package com.dalvevo.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkDefine;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.PaymentKit;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.payment.iabv3.IABHelper;
import com.dalvevo.android.payment.iabv3.IABResult;
import com.dalvevo.android.payment.inapp.ESDKPurchase;
import com.dalvevo.android.payment.inapp.LocalPurchaseListModel;
import com.dalvevo.android.payment.inapp.LocalPurchaseModel;
import com.dalvevo.android.payment.inapp.PaymentUtil;
import com.dalvevo.android.payment.inapp.PreferenceUtils;
import com.dalvevo.android.payment.inapp.ResendIABTask;
import com.dalvevo.android.payment.inapp.Security;
import com.dalvevo.android.user.userinfo.User2Activity;
import com.dalvevo.android.user.userinfo.User2ActivityTest;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Application context from initSdk, used for preferences and string resources.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.initSdk();
        // AppsFlyer has no dev key here: with its debug log on it logs each event it is handed
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * Scans Robolectric's captured log for an AppsFlyer-tagged line reporting a logged event; this
     * only works with the debug log that setUp turns on.
     */
    private static boolean appsFlyerEventLogged() {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("AppsFlyer") && log.msg.contains("[LogEvent"));
    }

    private static String receipt(String productId, String orderId) {
        // Builds purchase JSON for one product and order, with purchaseState 0 and a token made
        // from the order id; for example order GPA.5 gets the token tGPA.5.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"t" + orderId + "\"}";
    }

    private String stored() {
        // The pending purchases as stored JSON, or "" when nothing is stored; tests search this
        // text for order ids.
        return (String) PreferenceUtils.getFromPrefs(context, context.getString(R.string.str_in_app_purchase), "");
    }

    /** The data of the payment event sent for an order, null when none was. */
    private static Map<?, ?> paymentEvent(String orderId) {
        for (Map<String, Object> event : TestSupport.events(PaymentKit.TYPE)) {
            Map<?, ?> data = (Map<?, ?>) event.get("data");
            // Matches on the receipt text, which contains the order id, so payment events from
            // other tests are skipped.
            if (String.valueOf(data.get("receipt")).contains(orderId)) {
                return data;
            }
        }
        return null;
    }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the runtime
     * class of owner itself.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static User2Activity openUser2(Intent intent) {
        // A null intent opens User2Activity with a plain launch intent.
        return User2ActivityTest.open(intent == null ? new Intent(RuntimeEnvironment.getApplication(), User2Activity.class) : intent);
    }

    /** buy(item.gem.10) as a tap starts it; billing is absent, so the test's own call plays Play's paid answer. */
    private static void paid(User2Activity activity, String receipt) throws Exception {
        activity.buy("item.gem.10", "10000", "VND");
        // Clears whatever buy reported to the host, so later assertions only see what follows the
        // paid answer.
        TestSupport.failures.clear();
        // The listener is stored in IABHelper's mPurchaseCompleteListener, reached through the
        // activity's mIABHelper field.
        IABHelper.PurchaseCompleteListener listener = (IABHelper.PurchaseCompleteListener)
                field(field(activity, "mIABHelper"), "mPurchaseCompleteListener");
        // An OK result with the receipt and the literal signature text "signature".
        listener.onCompleted(new IABResult(BillingClient.BillingResponseCode.OK, "paid"), new Purchase(receipt, "signature"));
    }

    @Test
    public void immediatePaymentWithoutPlayBillingBuysNothing() throws Exception {
        // Asks User2Activity to buy at once on launch, with item, price, currency and a payload.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), User2Activity.class)
                .putExtra(ESdkDefine.PAYMENT_IMMEDIATELY, true).putExtra(ESdkDefine.PAYMENT_ITEM_ID, "item.gem.10")
                .putExtra(ESdkDefine.PAYMENT_PRICE, "10000").putExtra(ESdkDefine.PAYMENT_CURRENCY, "VND")
                .putExtra(ESdkDefine.PAYMENT_PAYLOAD, "server-1:hero-42");
        User2Activity activity = openUser2(intent);
        // In immediate mode the activity's main layout is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_activity).getVisibility());
        User2ActivityTest.settle();
        // With no billing connection the immediate purchase reports neither success nor failure,
        // and the activity stays open.
        assertTrue(TestSupport.failures.isEmpty());
        assertTrue(TestSupport.successes.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPaidPurchaseIsStoredVerifiedRemovedAndReported() throws Exception {
        User2ActivityTest.signIn();
        User2Activity activity = openUser2(null);
        String order = "GPA." + System.nanoTime();
        paid(activity, receipt("item.gem.10", order));
        // The purchase is already stored right after the paid answer, before any looper idling
        // lets verification reply.
        assertTrue(stored().contains(order));

        TestSupport.await(() -> !TestSupport.successes.isEmpty());
        // The host's success callback receives exactly the receipt JSON, once.
        assertEquals(List.of(receipt("item.gem.10", order)), TestSupport.successes);
        // After verification the purchase is removed from storage and the activity finishes.
        assertFalse(stored().contains(order));
        assertTrue(activity.isFinishing());
        TestSupport.await(() -> paymentEvent(order) != null);
        // The payment event records the item, price and currency that were passed to buy.
        assertEquals("item.gem.10 10000 VND", paymentEvent(order).get("item") + " " + paymentEvent(order).get("price")
                + " " + paymentEvent(order).get("currency"));
        // AppsFlyer was also handed an event.
        assertTrue(appsFlyerEventLogged());
    }

    @Test
    public void aPurchaseTheBackendRefusesStaysStored() throws Exception {
        User2ActivityTest.signIn();
        User2Activity activity = openUser2(null);
        String order = "GPA." + System.nanoTime();
        // The receipt is for item.gem.50, but paid() always buys item.gem.10, and the backend
        // refuses the mismatch.
        paid(activity, receipt("item.gem.50", order));
        // The refusal text appears in the message dialog.
        TestSupport.await(() -> "[0] Receipt is not for this item".equals(TestSupport.dialogText()));
        // The refused purchase stays stored for a later resend, and no success, payment event or
        // AppsFlyer event follows.
        assertTrue(stored().contains(order));
        assertTrue(TestSupport.successes.isEmpty());
        assertNull(paymentEvent(order));
        assertFalse(appsFlyerEventLogged());
    }

    private static void tap(RecyclerView list, int position) {
        // Sends a down and an up 50 ms apart at the centre of the child, computed from its
        // position and size in the list, which the item handles as a tap.
        View item = list.getChildAt(position);
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static RecyclerView hostItems(User2Activity activity) {
        // commitNow adds PaymentFragment synchronously, so the recycler view can be found right
        // away.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment, PaymentFragment.getInstance("server-1:hero-42")).commitNow();
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void itemListShowsPricesInTwoColumnsAndATapBuysOnlyWithSetting05() throws Exception {
        User2ActivityTest.signIn();
        // setting05 is turned off first, so the first tap must not start a purchase.
        User2ActivityTest.setting("setting05", false);
        User2Activity activity = openUser2(null);
        RecyclerView list = hostItems(activity);
        // Two children once the backend's list has arrived.
        TestSupport.await(() -> list.getChildCount() == 2);
        // Prices show with comma grouping and the currency; for example "10000" in VND shows as
        // "10,000 VND".
        assertEquals("10,000 VND", ((TextView) list.getChildAt(0).findViewById(R.id.text_price)).getText().toString());
        assertEquals("50,000 VND", ((TextView) list.getChildAt(1).findViewById(R.id.text_price)).getText().toString());
        // Equal tops place both items in the same row, which is the two-column layout.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(1).getTop());

        // With setting05 off, a tap reports no failure because no purchase starts.
        tap(list, 1);
        assertTrue(TestSupport.failures.isEmpty());
        User2ActivityTest.setting("setting05", true);
        // With setting05 on, the tap on the first item starts a purchase; without billing it fails
        // once with an "ERROR purchasing: " message and the activity finishes.
        tap(list, 0);
        assertEquals(1, TestSupport.failures.size());
        assertTrue(TestSupport.failures.get(0), TestSupport.failures.get(0).startsWith("ERROR purchasing: "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedItemsShowAtOnceThenTheBackendList() throws Exception {
        User2ActivityTest.signIn();
        // One cached item, whose id the backend does not send.
        ESdkProperties.self().cacheItems("[{\"id\":\"item.old\",\"price\":\"5000\",\"currency\":\"VND\",\"icon\":\"\"}]");
        RecyclerView list = hostItems(openUser2(null));
        // Asserted without idling: the cached item is in the adapter as soon as the fragment is
        // committed.
        assertEquals(1, list.getAdapter().getItemCount());
        // The count grows to the backend's two items once its answer is delivered.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void resendVerifiesStoredPurchasesWithTheirOwnUserAndKeepsRefusedOnes() throws Exception {
        ESDKUser user = User2ActivityTest.signIn();
        // The stored user is cleared after sign-in, so a resend can only use the user saved with
        // each purchase.
        ESdkProperties.self().setNormalUser(null);
        String good = "GPA." + System.nanoTime();
        String refused = "REF." + System.nanoTime();
        // Two pending purchases saved as the same JSON layout the app stores: one for item.gem.10
        // and one for item.unknown, which the backend refuses.
        LocalPurchaseListModel list = new LocalPurchaseListModel();
        list.purchaseModels.add(new LocalPurchaseModel(user, new ESDKPurchase(receipt("item.gem.10", good), "s", "p"),
                "item.gem.10", "10000", "VND"));
        list.purchaseModels.add(new LocalPurchaseModel(user, new ESDKPurchase(receipt("item.unknown", refused), "s", "p"),
                "item.unknown", "1", "VND"));
        PreferenceUtils.saveToPrefs(context, context.getString(R.string.str_in_app_purchase), new Gson().toJson(list));

        // Starts verifying every stored purchase.
        ResendIABTask.checkToResendPurchase(context);
        // The accepted purchase leaves storage.
        TestSupport.await(() -> !stored().contains(good));
        User2ActivityTest.settle();
        // The refused purchase is still stored once the looper settles.
        assertTrue(stored().contains(refused));
        TestSupport.await(() -> paymentEvent(good) != null);
        // The resent purchase's event carries the item stored with it.
        assertEquals("item.gem.10", paymentEvent(good).get("item"));
        assertNull(paymentEvent(refused));
        assertTrue(appsFlyerEventLogged());
    }

    @Test
    public void verifyPaymentAcceptsANewOrderOnce() throws Exception {
        User2ActivityTest.signIn();
        String receipt = receipt("item.gem.10", "GPA." + System.nanoTime());
        ESDKPurchase purchase = new ESDKPurchase(receipt, "s", "p");
        List<String> answers = new ArrayList<>();
        CallBack.RequestWith<String, String> callBack = new CallBack.RequestWith<String, String>() {
            @Override
            public void successful(String message) {
                answers.add(message);
            }

            @Override
            public void failure(String error) {
                answers.add("failure " + error);
            }
        };
        // The first verification succeeds with the receipt as its message.
        PaymentUtil.verifyPayment(purchase, callBack);
        TestSupport.await(() -> answers.size() == 1);
        // Verifying the same purchase again fails, because the backend has already processed that
        // order.
        PaymentUtil.verifyPayment(purchase, callBack);
        TestSupport.await(() -> answers.size() == 2);
        assertEquals(List.of(receipt, "failure [0] Order already processed"), answers);
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysOwnSignature() throws Exception {
        // Makes a new 1024-bit RSA key pair and signs the receipt with SHA1withRSA; the signature
        // and public key are Base64-encoded without line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String data = receipt("item.gem.10", "GPA.1");
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        // Only the matching key, data and signature verify; changed data, an empty key, an empty
        // signature and the app's own publish_key all fail.
        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("GPA.1", "GPA.2"), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        assertFalse(Security.verifyPurchase(context.getString(R.string.publish_key), data, signature));
    }
}
