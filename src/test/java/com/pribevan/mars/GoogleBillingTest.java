/*
 * Runs GoogleIABPlugin's purchase flow under Robolectric, against a BillingServiceStandIn and the
 * test server from SdkTestBase. Each test logs in, registers the products, gives the server the
 * billing key and, when asked, makes the device resolve and bind the billing service intent. It
 * then calls Init and waits for the game message on handler "2". The tests cover Init's
 * preconditions, a key mismatch, a paid purchase, cancelled, owned and incomplete orders,
 * rechecks, an order placed during a consume, ConsumeAll, and abandoned purchase flows.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.pribevan.mars.GoogleIAB.GoogleIABPlugin;
import com.pribevan.mars.GoogleIAB.GoogleIABProxyActivity;
import com.pribevan.mars.GoogleIAB.util.IabHelper;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.platform.GooglePlatform;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import playstore.BillingServiceStandIn;
import playstore.PurchaseScreen;

public class GoogleBillingTest extends SdkTestBase {
    private BillingServiceStandIn billing;
    private GoogleIABPlugin plugin;

    @Before
    public void plugin() {
        // The plugin is a singleton, so each test takes it again from Instance.
        plugin = GoogleIABPlugin.Instance();
    }

    /** Logs in; the Play Store's billing service is on the device, with gem_100 and sku_01 to sku_12. */
    private void loginWithBilling(boolean deviceHasBilling) throws Exception {
        // One-click login with 109 must reach LOGIN_SUCCESS first, because Init before a login
        // only shows the PleaseLoginFirst toast.
        LoginMgr.Instance().LoginByOneClickV2(109);
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
        billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        // The third argument is the price times a million: $1.99 gives 1990000.
        billing.AddProduct("gem_100", "$1.99", 1990000, "USD");
        // %02d pads the number, so i = 1 gives "sku_01" and i = 12 gives "sku_12".
        for (int i = 1; i <= 12; i++)
            billing.AddProduct(String.format("sku_%02d", i), "$0.99", 990000, "USD");
        // The server gets this billing's key, so the purchases it signs pass verification.
        // aKeyOtherThanTheServersStopsPurchases passes Init a different key.
        server.SetGooglePublicKey(billing.PublicKey());
        // Without these steps nothing resolves the billing intent, and Init finishes with "0".
        if (deviceHasBilling) {
            Intent bind = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = IabHelper.BILLING_SERVICE_PACKAGE;
            info.serviceInfo.name = "InAppBillingService";
            // The package manager now resolves the bind intent to the billing package's service.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
            // Binding to that intent now connects to the billing object.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, info.serviceInfo.name), billing);
        }
    }

    private void init(String key, String finished) throws Exception {
        plugin.Init(key);
        // Waits for INIT_FINISHED followed by the expected flag: "1" with the service bound, "0"
        // without it.
        waitFor(() -> gameGot("2", GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, finished));
    }

    /** The game orders gem_100 for role1; the order's proxy activity comes up. */
    private ActivityController<GoogleIABProxyActivity> order() throws Exception {
        // The arguments are the SKU, user, server, role and description. The proxy is built from
        // the intent the order started, through setup (create, start and resume).
        plugin.RequestUJOrder("gem_100", "user1", "server1", "role1", "100 gems");
        return Robolectric.buildActivity(GoogleIABProxyActivity.class, started(GoogleIABProxyActivity.class)).setup();
    }

    /** The purchase screen answers (as BillingServiceStandIn says the user did) to the proxy. */
    private static void purchaseScreenAnswers(GoogleIABProxyActivity proxy) throws InterruptedException {
        // The purchase screen is built from the intent the proxy started. Its result is handed
        // back to the proxy under request code 10001, and idle then runs the work that result
        // queued.
        PurchaseScreen answered = Robolectric.buildActivity(PurchaseScreen.class, started(PurchaseScreen.class)).setup().get();
        shadowOf(proxy).callOnActivityResult(10001, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
        idle();
    }

    private int owned() {
        // Counts the in-app purchases the billing still owns, so a consumed purchase no longer
        // counts.
        return billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void initNeedsALoginAndTheBillingService() throws Exception {
        plugin.Init("key");
        // Before any login, Init only shows this toast.
        assertEquals(str("PleaseLoginFirst"), lastToast());
        loginWithBilling(false);
        // Logged in, but the device has no billing service: Init finishes with "0", shows
        // NoAccountFound and sends MISS_GOOGLE_ACCOUNT.
        init(billing.PublicKey(), "0");
        assertEquals(str("NoAccountFound"), lastToast());
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG));
        loginWithBilling(true);
        // With the service registered, the same Init finishes with "1".
        init(billing.PublicKey(), "1");
    }

    @Test
    public void aKeyOtherThanTheServersStopsPurchases() throws Exception {
        loginWithBilling(true);
        // A second BillingServiceStandIn has a different key from the server's. Init still
        // finishes with "1", but KEY_NOT_MATCH follows, and later orders only show a toast.
        init(new BillingServiceStandIn(RuntimeEnvironment.getApplication()).PublicKey(), "1");
        waitFor(() -> gameGot("2", GooglePlatform.GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH));
        plugin.RequestUJOrder("gem_100", "", "", "", "");
        assertEquals(str("GoogleRSAKeyNotMatch"), lastToast());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndDelivered() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        // The purchase screen answers as if the user paid. The order then finishes with "1", the
        // purchase is consumed (owned 0), and RequestUJOrderList delivers one order for user1,
        // server1, role1.
        billing.UserPays();
        GoogleIABProxyActivity proxy = order().get();
        purchaseScreenAnswers(proxy);
        assertTrue(proxy.isFinishing());
        waitFor(() -> gameGot("2", GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, "1"));
        assertEquals(0, owned());
        plugin.RequestUJOrderList("user1", "server1", "role1");
        waitFor(() -> server.DeliveredOrders("user1", "server1", "role1") == 1);
    }

    @Test
    public void unpaidOwnedOrIncompleteOrdersGoNoFurther() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        // Debug mode and APP_EVENTS logging make Facebook's app event appear in ShadowLog.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Without UserPays, the screen's answer counts as a cancel: a PurchaseCancel toast, CANCEL
        // "-1005", and a logged fb_mobile_initiated_checkout event.
        purchaseScreenAnswers(order().get());
        assertTrue(ShadowToast.showedToast(str("PurchaseCancel")));
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, "-1005"));
        boolean checkout = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            checkout |= item.msg.contains("fb_mobile_initiated_checkout");
        assertTrue(checkout);

        // gem_100 is already owned under an earlier order. The new order fails with "7", and the
        // proxy finishes without opening a purchase screen.
        billing.Grant("gem_100", "UJ-earlier");
        GoogleIABProxyActivity proxy = order().get();
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, "7"));
        assertTrue(proxy.isFinishing());

        // An order with an empty server id is not carried out, and no activity is started.
        plugin.RequestUJOrder("gem_100", "user1", "", "role1", "");
        // The sleep gives work running off the main thread time to post its results before idle
        // runs them.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recheckVerifiesOwnedPurchasesAndRetriesRefusedOnes() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        // sku_03 is granted under an order the server opened for this player, so it verifies and
        // is consumed. sku_11 is granted under an order the server does not know: it is refused
        // and logged, a VerifyOrderTryAgain toast is shown, and it stays owned.
        String order = server.OpenOrder(LoginMgr.Instance().GetPlayerID(), "sku_03", "", "", "");
        billing.Grant("sku_03", order);
        billing.Grant("sku_11", "UJ-unknown");
        ArrayList<String> skus = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            skus.add(String.format("sku_%02d", i));
        // A price reads "-1" until the recheck has loaded the SKU details.
        assertEquals("-1", plugin.GetSkuPrice("sku_12"));
        plugin.SetRecheckSkuList(skus);
        plugin.RecheckProductList();
        waitFor(() -> server.ErrorLog().stream().anyMatch(line -> line.contains("UJ-unknown")));
        assertTrue(ShadowToast.showedToast(str("VerifyOrderTryAgain")));
        // Only the refused sku_11 is still owned.
        assertEquals(1, owned());
        assertEquals("$0.99", plugin.GetSkuPrice("sku_12"));
        assertEquals("USD", plugin.GetSkuCurrency("sku_12"));
        assertEquals("$0.99", plugin.GetSkuFormatPrice("sku_01"));
        plugin.RequestUJOrderList("", "", "");
        // The delivered sku_03 order carries empty user, server and role ids.
        waitFor(() -> server.DeliveredOrders("", "", "") == 1);
    }

    @Test
    public void aNewOrderWhileAConsumeRunsLetsItFinish() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        billing.Grant("sku_05", "UJ-unknown");
        billing.Grant("sku_03", server.OpenOrder(LoginMgr.Instance().GetPlayerID(), "sku_03", "", "", ""));
        // The recheck covers only these two SKUs.
        plugin.SetRecheckSkuList(new ArrayList<>(List.of("sku_03", "sku_05")));
        plugin.RecheckProductList();
        // The inventory lists sku_05 first: it is refused and waits for a recheck, then sku_03 is
        // verified and being consumed.
        while (owned() == 2) {
            // Runs main-looper tasks one at a time, sleeping while the looper is idle. This stops
            // as soon as one purchase is consumed, so the new order comes in while the plugin is
            // still partway through its work.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The new order must still reach PURCHASE_FINISHED "1".
        plugin.RequestUJOrder("gem_100", "", "", "", "");
        waitFor(() -> gameGot("2", GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, "1"));
    }

    @Test
    public void consumeAllConsumesEveryQueuedPurchase() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        List<String> skus = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            skus.add(String.format("sku_%02d", i));
            // Each SKU is granted under an order the server does not know, for example sku_01
            // under "UJ-lost-1".
            billing.Grant(skus.get(i - 1), "UJ-lost-" + i);
        }
        plugin.SetRecheckSkuList(new ArrayList<>(skus));
        plugin.RecheckProductList();
        // One UI task at a time, so that the first verify's reply waits until all are queued.
        while (plugin.GetPurchaseListCount() == 0) {
            // The same one-task stepping as above, until the plugin has purchases in its list.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        plugin.ConsumeAll();
        // ConsumeAll must consume all three purchases, leaving none owned.
        waitFor(() -> owned() == 0);
    }

    @Test
    public void abandonedPurchaseFlowsAreReset() throws Exception {
        loginWithBilling(true);
        init(billing.PublicKey(), "1");
        // A proxy torn down without any result counts as a cancel ("-1005") and returns the status
        // to None.
        order().pause().stop().destroy();
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, "-1005"));
        assertEquals(GoogleIABPlugin.ActivityStatusNone, plugin.GetActivityStatus());

        plugin.RequestUJOrder("gem_100", "user1", "server1", "role1", "100 gems");
        // The proxy is never built here, so the status stays at Start.
        started(GoogleIABProxyActivity.class);
        assertEquals(GoogleIABPlugin.ActivityStatusStart, plugin.GetActivityStatus());
        // The app goes to the background and comes back, as the process lifecycle reports it.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process going to the background and coming back must reset the status to None.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitFor(() -> plugin.GetActivityStatus() == GoogleIABPlugin.ActivityStatusNone);
        // After the reset, a new order can bring up the proxy again.
        order();
    }
}
