/*
 * Stand-in for the OneStore store (OneStore is not part of this project): an in-memory catalogue,
 * the user's purchases, each signed with this store's own RSA key (PublicKey() is the license key
 * the game gives to InitOneStoreIAP), and its purchase and login screens. The purchase screen
 * answers "not bought" unless a test's own call to UserPays says the user paid; SignOut signs the
 * store's user out, and the login screen signs them in again.
 */
package onestore;

import android.content.Context;
import android.content.Intent;

import com.onestore.iap.api.ProductDetail;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import storekey.StoreSigningKey;

public class OneStoreStandIn {
    public static OneStoreStandIn Running = null;

    private final Context _context;
    private final StoreSigningKey _key = new StoreSigningKey("SHA512withRSA");
    private final Map<String, String> _prices = new LinkedHashMap<>();
    /** Owned purchases by purchase token: the purchase JSON. */
    private final Map<String, String> _owned = new LinkedHashMap<>();
    private boolean _userSignedIn = true;
    private boolean _userPays = false;

    public OneStoreStandIn(Context context) throws GeneralSecurityException {
        _context = context;
        Running = this;
    }

    public String PublicKey() {
        return _key.PublicKey();
    }

    public synchronized void AddProduct(String productId, String price) {
        _prices.put(productId, price);
    }

    /** The user pays on the next purchase screen. */
    public synchronized void UserPays() {
        _userPays = true;
    }

    public synchronized void SignOut() {
        _userSignedIn = false;
    }

    /** The user bought the product earlier, for this developer payload; the purchase is owned. */
    public synchronized void Grant(String productId, String developerPayload) throws JSONException {
        String token = UUID.randomUUID().toString();
        _owned.put(token, new JSONObject().put("orderId", "ONESTORE-" + token).put("packageName", _context.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString());
    }

    public synchronized boolean IsUserSignedIn() {
        return _userSignedIn;
    }

    public synchronized List<ProductDetail> Products(List<String> productIds) {
        List<ProductDetail> details = new ArrayList<>();
        for (String id : productIds)
            if (_prices.containsKey(id))
                details.add(new ProductDetail(id, _prices.get(id)));
        return details;
    }

    /** Each owned purchase: its JSON and signature. */
    public synchronized List<String[]> Owned() {
        List<String[]> owned = new ArrayList<>();
        for (String purchase : _owned.values())
            owned.add(new String[]{purchase, _key.Sign(purchase)});
        return owned;
    }

    public synchronized boolean Consume(String purchaseToken) {
        return _owned.remove(purchaseToken) != null;
    }

    public Intent PurchaseScreen(String productId, String developerPayload) {
        return new Intent(_context, StorePurchaseScreen.class).putExtra("productId", productId).putExtra("developerPayload", developerPayload);
    }

    public Intent LoginScreen() {
        return new Intent(_context, StoreLoginScreen.class);
    }

    /** The purchase screen's answer: the signed purchase when the user pays, else null. */
    synchronized Intent Answer(String productId, String developerPayload) throws JSONException {
        if (!_userPays)
            return null;
        _userPays = false;
        Grant(productId, developerPayload);
        String purchase = new ArrayList<>(_owned.values()).get(_owned.size() - 1);
        return new Intent().putExtra("purchaseData", purchase).putExtra("signature", _key.Sign(purchase));
    }

    synchronized void SignIn() {
        _userSignedIn = true;
    }
}
