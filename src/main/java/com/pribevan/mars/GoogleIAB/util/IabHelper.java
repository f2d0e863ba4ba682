/*
 * Wraps the Play Store's version 3 billing service behind listener callbacks. startSetup must run
 * first: it checks that the service exists and binds it, and _service is set only when
 * onServiceConnected fires; every later call uses _service without a check. A purchase takes two
 * steps. launchPurchaseFlow stores a request code and listener. The activity must then pass its
 * result to handleActivityResult, which checks the signature against the key given to the
 * constructor and builds a Purchase. Queries and consumes do their service calls synchronously on
 * a new thread and post the outcome through _handler; dispose unbinds and drops the service and
 * any pending purchase listener.
 */
package com.pribevan.mars.GoogleIAB.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing (API version 3) through the Play Store's billing service: setup by
 * binding the service, the purchase flow, inventory queries and consumption. Queries and
 * consumption run on a background thread; their listeners are called on the UI thread.
 */
public class IabHelper {
    /**
     * The service's own response codes. Below, 0 means success, including when getResponseCode
     * finds no code at all.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes this helper makes for failures on the device side: a remote call that threw,
     * a malformed answer, a bad signature, an intent that could not be sent, a cancelled screen, a
     * disconnect during setup, or a service that refused API 3.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SERVICE_DISCONNECTED = -1011;
    public static final int IABHELPER_BILLING_API_UNSUPPORTED = -1012;

    /**
     * Keys of the Bundles and Intent extras the billing service sends and reads.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Every typed call below passes this type, so only in-app items are checked, bought, queried
     * or detailed here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The bind intent is pinned to the Play Store package, so startSetup binds only that package's
     * service.
     */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context _context;
    private final String _publicKey;
    /**
     * Background threads post listener calls through this handler, which is tied to the main
     * looper.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Null until binding completes, and null again after a disconnect or dispose. Purchases,
     * queries and consumes call it directly, so they need a setup that has reported success.
     */
    private IInAppBillingService _service = null;
    private ServiceConnection _serviceConnection = null;
    /**
     * handleActivityResult accepts only results carrying this code, and only while a listener is
     * pending.
     */
    private int _purchaseRequestCode = 0;
    /**
     * Set only while a purchase screen is open. handleActivityResult clears it on delivery, so
     * each flow's listener is called once.
     */
    private OnIabPurchaseFinishedListener _purchaseListener = null;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so binding and unbinding do not depend on the passed
        // context's lifetime.
        _context = context.getApplicationContext();
        _publicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE);
        // If no service answers the bind action, the listener hears BILLING_UNAVAILABLE at once
        // and no connection is made, so dispose has nothing to unbind.
        if (_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // This runs later, when binding completes, not inside startSetup. Each run reports
                // one result: disconnected if the support check threw, unsupported with the
                // service's code, or success.
                _service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = _service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_DISCONNECTED, "The billing service disconnected during setup."));
                    return;
                }
                if (response != BILLING_RESPONSE_RESULT_OK)
                    listener.onIabSetupFinished(new IabResult(IABHELPER_BILLING_API_UNSUPPORTED, "In-app billing v" + API_VERSION + " is not supported: " + response));
                else
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped. The connection stays registered until dispose
                // unbinds it.
                _service = null;
            }
        };
        _context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinds only if setup got as far as binding. The fields are reset even without a
        // connection, so handleActivityResult then ignores any pending purchase result.
        if (_serviceConnection != null)
            _context.unbindService(_serviceConnection);
        _serviceConnection = null;
        _service = null;
        _purchaseListener = null;
    }

    /**
     * Opens the Play Store's purchase screen for the sku; the purchase carries the UJ order no
     * (verifyToken) as its developer payload. The result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String verifyToken, String developerPayload) {
        UjLog.LogInfo("purchase " + sku + " for order " + verifyToken + ", payload " + developerPayload);
        try {
            // The order no goes into getBuyIntent's payload argument; developerPayload reaches
            // only the log line above.
            Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, ITEM_TYPE_INAPP, verifyToken);
            // A missing code counts as success (see getResponseCode). Any other code ends the flow
            // here: no screen opens and no listener is stored.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Code and listener are stored before the screen starts, because the screen's result
            // arrives later through handleActivityResult.
            _purchaseRequestCode = requestCode;
            _purchaseListener = listener;
            // The new Intent is an empty fill-in intent, and the three zeros leave its flags and
            // the extra flags unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener. Returns false for a result that
     * is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no flow is pending, so the caller can
        // hand the result to its other handlers.
        if (requestCode != _purchaseRequestCode || _purchaseListener == null)
            return false;
        // The listener is taken and cleared first. Whichever branch below runs calls it exactly
        // once, and a repeated result for the same code is refused.
        OnIabPurchaseFinishedListener listener = _purchaseListener;
        _purchaseListener = null;
        // Cancel is checked before data, so it is reported as a cancel even when data is null.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Fails on any non-OK result code, a non-OK service code, or missing data or signature.
        // The service code is reported when it is not OK, otherwise BAD_RESPONSE. For example,
        // RESULT_OK with response 4 reports 4; RESULT_OK with response 0 and no signature reports
        // -1002.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item."), null);
            return true;
        }
        // Only data whose signature matches the constructor's key goes on to become a Purchase.
        if (!Security.verifyPurchase(_publicKey, purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            return true;
        }
        // The JSON is parsed only after the signature passes; unparsable JSON reports BAD_RESPONSE
        // with no purchase.
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only; no sku details are fetched.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Finds the owned purchases and, when querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The skus are copied on the caller's thread, so later changes to the caller's list never
        // reach the background query.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSkus);
        RunInBackground(new Runnable() {
            @Override
            public void run() {
                // A new Inventory for each query. On failure the listener still receives it,
                // holding whatever was added before the error.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = QueryPurchases(inventory);
                    // Details are fetched only after purchases succeed, and only when asked for
                    // with a non-empty list. A failed details query's result replaces the
                    // purchases' success.
                    if (result.isSuccess() && querySkuDetails && !skus.isEmpty())
                        result = QuerySkuDetails(inventory, skus);
                } catch (RemoteException | JSONException e) {
                    // Remote and JSON errors are both reported as REMOTE_EXCEPTION, with the
                    // exception's text in the message.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        RunInBackground(new Runnable() {
            @Override
            public void run() {
                final IabResult result = Consume(purchase);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Copied before the thread starts. Results are added in the same order, so results.get(i)
        // belongs to toConsume.get(i); an empty list yields two empty lists.
        final List<Purchase> toConsume = new ArrayList<>(purchases);
        RunInBackground(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : toConsume)
                    results.add(Consume(purchase));
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(toConsume, results);
                    }
                });
            }
        });
    }

    private static void RunInBackground(Runnable runnable) {
        // Each call starts its own thread, and nothing here orders two queries or consumes that
        // run at once.
        new Thread(runnable, "IabHelper").start();
    }

    private IabResult Consume(Purchase purchase) {
        try {
            // Consumes by the purchase's token; whatever code the service returns becomes the
            // result's code.
            int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * Pages through owned purchases, passing each page's continuation token to the next call,
     * until a page returns a null or empty token.
     */
    private IabResult QueryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            // A failing page stops the loop, but purchases added from earlier pages stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error querying purchases");
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index. A purchase whose signature fails is logged
            // and left out rather than failing the query.
            for (int i = 0; i < data.size(); i++) {
                if (Security.verifyPurchase(_publicKey, data.get(i), signatures.get(i)))
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                else
                    UjLog.LogWarn("owned purchase with a bad signature: " + data.get(i));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult QuerySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // All skus go out in one request.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error querying sku details");
        // Each returned JSON becomes a SkuDetails, stored in the inventory under its productId.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            inventory.addSkuDetails(new SkuDetails(json));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Sku details found.");
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle or an absent RESPONSE_CODE counts as OK (0). Otherwise the value is read
        // as a Number, so an Integer or a Long both work.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null)
            return BILLING_RESPONSE_RESULT_OK;
        return ((Number) code).intValue();
    }
}
