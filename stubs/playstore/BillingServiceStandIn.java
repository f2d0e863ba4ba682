/*
 * Stand-in for the Play Store's billing service (Google Play is not part of this project): an
 * in-memory catalogue of products with prices, buy intents that open PurchaseScreen, the
 * purchases owned, each signed with this service's own RSA key (PublicKey() is the key the game
 * gives to GoogleIABPlugin.Init), and consumption. The purchase screen answers "not bought"
 * unless a test's own call to UserPays says the user paid.
 */
package playstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import storekey.StoreSigningKey;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    private static final int MAX_SKUS_A_QUERY = 20;

    static BillingServiceStandIn Running = null;

    private final Context _context;
    private final StoreSigningKey _key = new StoreSigningKey("SHA1withRSA");
    private final Map<String, JSONObject> _catalogue = new LinkedHashMap<>();
    /** Owned purchases by sku: the purchase JSON. */
    private final Map<String, String> _owned = new LinkedHashMap<>();
    private boolean _userPays = false;

    public BillingServiceStandIn(Context context) throws GeneralSecurityException {
        _context = context;
        Running = this;
    }

    /** The public half of the signing key, base64 X.509, as the Play Console shows it. */
    public String PublicKey() {
        return _key.PublicKey();
    }

    public void AddProduct(String sku, String price, long priceMicros, String currency) throws JSONException {
        _catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).put("title", sku));
    }

    /** The user pays on the next purchase screen. */
    public synchronized void UserPays() {
        _userPays = true;
    }

    /** The user bought the sku earlier, for this developer payload; the purchase is owned. */
    public synchronized String Grant(String sku, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", _context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
        _owned.put(sku, purchase.toString());
        return purchase.toString();
    }

    /** The purchase screen's answer: paid (and owned) only when the user pays. */
    synchronized Intent Answer(String sku, String developerPayload) throws JSONException {
        Intent data = new Intent();
        if (!_userPays) {
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        _userPays = false;
        String purchase = Grant(sku, developerPayload);
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", _key.Sign(purchase));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.size() > MAX_SKUS_A_QUERY) {
            reply.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return reply;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus)
            if (_catalogue.containsKey(sku))
                details.add(_catalogue.get(sku).toString());
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!_catalogue.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (_owned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent(_context, PurchaseScreen.class).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            reply.putInt("RESPONSE_CODE", OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(_owned.keySet());
        ArrayList<String> data = new ArrayList<>(_owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : data)
            signatures.add(_key.Sign(purchase));
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> owned : _owned.entrySet()) {
            if (owned.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                _owned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
