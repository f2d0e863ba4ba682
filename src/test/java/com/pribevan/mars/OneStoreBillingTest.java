/*
 * Runs the OneStore billing plugin against a test store and the SDK's server object, and records
 * each callback the game would get as one text entry in events. The @Before method registers two
 * products with both the store and the server and installs the recording callback. loginAndInit
 * then logs in and initialises billing before any purchase. A purchase goes through
 * OneStoreProxyActivity, which opens a store screen for result. proxy and screenAnswers build
 * those activities under Robolectric and pass the screen's result back, and the tests wait on
 * events or server counters because answers arrive later.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.ujonestoreinterface.OneStore.OneStorePlatform;
import com.pribevan.ujonestoreinterface.OneStore.OneStoreProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import onestore.OneStoreStandIn;
import onestore.StoreLoginScreen;
import onestore.StorePurchaseScreen;

public class OneStoreBillingTest extends SdkTestBase {
    private OneStoreStandIn store;
    /** What the game's OneStorePlatform.Callback heard: "event args". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void storeAndGameCallback() throws Exception {
        store = new OneStoreStandIn(RuntimeEnvironment.getApplication());
        store.AddProduct("ruby_10", "1100");
        store.AddProduct("ruby_50", "5500");
        // The server is given the store's public key and the product ids it will verify, so a
        // product added only to the store, such as ruby_99 below, is unknown to it.
        server.SetOneStore(store.PublicKey(), "ruby_10", "ruby_50");
        // Only RequestGold, PurchaseFailed and VerifyFail keep their results, joined by commas, so
        // tests can match an entry such as "RequestGold 1"; the other callbacks record just their
        // names.
        OneStorePlatform.Callback = new OneStorePlatform.MessageProcess() {
            public void doEventRequestGold(String[] results) { events.add("RequestGold " + String.join(",", results)); }
            public void doEventPurchaseFailed(String[] results) { events.add("PurchaseFailed " + String.join(",", results)); }
            public void doEventInitFailed(String[] results) { events.add("InitFailed"); }
            public void doEventInitSucceeded(String[] results) { events.add("InitSucceeded"); }
            public void doEventUserCanceled(String[] results) { events.add("UserCanceled"); }
            public void doEventVerifyFail(String[] results) { events.add("VerifyFail " + String.join(",", results)); }
        };
    }

    /**
     * Billing is initialised after the login and only counts as ready once InitSucceeded is heard,
     * so later purchases start on an initialised plugin.
     */
    private void loginAndInit() throws Exception {
        LoginMgr.Instance().LoginByOneClickV2(109);
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
        OneStorePlatform.Instance().InitOneStoreIAP(store.PublicKey());
        waitFor(() -> events.contains("InitSucceeded"));
    }

    /** The proxy activity the plugin started, running, and the store screen it opened. */
    private ShadowActivity proxy() throws Exception {
        // Builds the proxy from the intent that started() gives for its class. setup() runs the
        // proxy up to resumed, so the store screen it opens for result can be read from the
        // returned shadow.
        return shadowOf(Robolectric.buildActivity(OneStoreProxyActivity.class, started(OneStoreProxyActivity.class)).setup().get());
    }

    /** The store screen answers the proxy. */
    private static void screenAnswers(ShadowActivity proxy, Class<? extends Activity> screenClass) {
        ShadowActivity.IntentForResult opened;
        // Skips started-for-result intents until one targets screenClass. The screen must have
        // been started, or the loop reaches a null entry and throws.
        do {
            opened = proxy.getNextStartedActivityForResult();
        } while (!opened.intent.getComponent().getClassName().equals(screenClass.getName()));
        // The screen is built from its own intent, and whatever result it set is handed back to
        // the proxy under the original request code, as Android does when a screen returns.
        Activity screen = Robolectric.buildActivity(screenClass, opened.intent).setup().get();
        proxy.callOnActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void initAfterLoginVerifiesAndConsumesOwnedPurchases() throws Exception {
        OneStorePlatform.Instance().InitOneStoreIAP(store.PublicKey());
        // A purchase before login is refused with PleaseLoginFirst, and the server has delivered
        // nothing.
        OneStorePlatform.Instance().DoPurchase("ruby_10", "1100", "KRW", "1100000000", "uuid-0");
        assertEquals(str("PleaseLoginFirst"), lastToast());
        LoginMgr.Instance().LoginByOneClickV2(109);
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
        assertEquals(0, server.DeliveredOrders("1100", "KRW", "1100000000"));
        // An order opened at the server is granted in the store as an owned purchase. Initialising
        // again after the login verifies it, consumes it so Owned() is empty, delivers it once,
        // and reports RequestGold 1 after InitSucceeded.
        store.Grant("ruby_10", server.OpenOrder(LoginMgr.Instance().GetPlayerID(), "ruby_10", "c1", "s1", "Nick"));
        OneStorePlatform.Instance().InitOneStoreIAP(store.PublicKey());
        waitFor(() -> events.contains("RequestGold 1"));
        assertEquals("InitSucceeded", events.get(0));
        assertTrue(store.Owned().isEmpty());
        assertEquals(1, server.DeliveredOrders("c1", "s1", "Nick"));
    }

    @Test
    public void purchasesArePaidCanceledOrFailed() throws Exception {
        loginAndInit();
        OneStorePlatform.Instance().DoPurchase("ruby_50", "5500", "KRW", "5500000000", "uuid-1");
        // Before UserPays, the purchase screen answers as a cancel. After it, the same flow pays,
        // delivers with RequestGold 1 and leaves nothing owned.
        screenAnswers(proxy(), StorePurchaseScreen.class);
        waitFor(() -> events.contains("UserCanceled"));

        store.UserPays();
        OneStorePlatform.Instance().DoPurchase("ruby_50", "5500", "KRW", "5500000000", "uuid-2");
        screenAnswers(proxy(), StorePurchaseScreen.class);
        waitFor(() -> events.contains("RequestGold 1"));
        assertTrue(store.Owned().isEmpty());

        // ruby_99 was never registered. The proxy is started, but no screen is answered, and the
        // plugin reports PurchaseFailed 4.
        OneStorePlatform.Instance().DoPurchase("ruby_99", "9900", "KRW", "9900000000", "uuid-3");
        proxy();
        waitFor(() -> events.contains("PurchaseFailed 4"));
    }

    @Test
    public void orderListReportsDeliveredOrders() throws Exception {
        loginAndInit();
        server.PayOnWeb(LoginMgr.Instance().GetPlayerID(), "ruby_10", "p1", "city1", "role1");
        OneStorePlatform.Instance().RequestUJOrderList("p1", "city1", "role1");
        waitFor(() -> events.contains("RequestGold 1"));
        // Asking for the same order list again must add no callback. The sleep and idle() give any
        // late callback time to arrive before the counts are compared.
        int heard = events.size();
        OneStorePlatform.Instance().RequestUJOrderList("p1", "city1", "role1");
        Thread.sleep(300);
        idle();
        assertEquals(heard, events.size());
    }

    @Test
    public void refusedPurchaseIsRetriedThenReported() throws Exception {
        // The store holds a purchase under an order id the server does not know. Verification is
        // refused three times, seen as three VerifyFail OrderNotFound entries, and then the
        // failure reaches the server error log.
        store.Grant("ruby_10", "UJ-unknown");
        loginAndInit();
        waitFor(() -> server.ErrorLog().stream().anyMatch(line -> line.contains("try to verify fail")));
        assertEquals(3, Collections.frequency(events, "VerifyFail OrderNotFound"));
    }

    @Test
    public void signedOutStoreUserLogsInAndReconnects() throws Exception {
        loginAndInit();
        // With the store user signed out, the purchase ends at the store login screen. Answering
        // it signs the user in, and billing initialises a second time, giving a second
        // InitSucceeded.
        store.SignOut();
        OneStorePlatform.Instance().DoPurchase("ruby_10", "1100", "KRW", "1100000000", "uuid-4");
        proxy();
        screenAnswers(proxy(), StoreLoginScreen.class);
        waitFor(() -> Collections.frequency(events, "InitSucceeded") == 2);
        assertTrue(store.IsUserSignedIn());
    }
}
