/*
 * Stand-in for the OneStore IAP SDK's client (OneStore's SDK is not served by a registry): only
 * the calls the game makes, served by the in-memory store onestore.OneStoreStandIn. Results come
 * to the listeners on the UI thread, as the SDK delivers them.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import onestore.OneStoreStandIn;

public class PurchaseClient {
    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onErrorRemoteException();

        void onError(IapResult result);
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String purchaseContinuationToken);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    private final Context _context;
    private final String _publicKey;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private ServiceConnectionListener _connection = null;
    private PurchaseFlowListener _purchaseFlowListener = null;
    private LoginFlowListener _loginFlowListener = null;

    public PurchaseClient(Context context, String publicKey) {
        _context = context;
        _publicKey = publicKey;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("onestore://common/product/0000")));
    }

    /**
     * Unlike the SDK, which binds to the OneStore service and can call onErrorNeedUpdateException
     * when the store app is missing or outdated, this stub always posts onConnected.
     */
    public void connect(final ServiceConnectionListener listener) {
        _connection = listener;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        final ServiceConnectionListener listener = _connection;
        _connection = null;
        if (listener != null)
            listener.onDisconnected();
    }

    /**
     * The apiVersion and productType arguments are ignored in this stub; products are looked up
     * only by id in the in-memory store.
     */
    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        final List<ProductDetail> details = OneStoreStandIn.Running.Products(productIds);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(details);
            }
        });
    }

    /**
     * The apiVersion and productType arguments are ignored, so every owned purchase is returned in
     * one call, and the continuation token is always empty.
     */
    public void queryPurchasesAsync(int apiVersion, String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> owned = new ArrayList<>();
        try {
            for (String[] purchase : OneStoreStandIn.Running.Owned())
                owned.add(new PurchaseData(purchase[0], purchase[1]));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(owned, "");
            }
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean consumed = OneStoreStandIn.Running.Consume(purchaseData.getPurchaseToken());
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumed)
                    listener.onSuccess(purchaseData);
                else
                    listener.onError(new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "item not owned"));
            }
        });
    }

    /**
     * Opens the store's purchase screen for a result; a signed-out user gets the security error.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                        String productType, String devPayload, String gameUserId, boolean promotionApplicable,
                                        PurchaseFlowListener listener) {
        // This stub ignores productName, gameUserId and promotionApplicable; only the product id
        // and developer payload reach the purchase screen.
        if (!OneStoreStandIn.Running.IsUserSignedIn()) {
            listener.onErrorSecurityException();
        } else if (OneStoreStandIn.Running.Products(java.util.Collections.singletonList(productId)).isEmpty()) {
            listener.onError(new IapResult(IapResult.RESULT_ITEM_UNAVAILABLE, "no such product: " + productId));
        } else {
            _purchaseFlowListener = listener;
            activity.startActivityForResult(OneStoreStandIn.Running.PurchaseScreen(productId, devPayload), requestCode);
        }
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        _loginFlowListener = listener;
        activity.startActivityForResult(OneStoreStandIn.Running.LoginScreen(), requestCode);
    }

    /**
     * The purchase screen's data: a purchase whose signature checks against the public key.
     */
    public boolean handlePurchaseData(Intent data) {
        if (_purchaseFlowListener == null)
            return false;
        PurchaseFlowListener listener = _purchaseFlowListener;
        _purchaseFlowListener = null;
        try {
            PurchaseData purchase = new PurchaseData(data.getStringExtra("purchaseData"), data.getStringExtra("signature"));
            if (Verify(purchase))
                listener.onSuccess(purchase);
            else
                listener.onError(new IapResult(IapResult.RESULT_SECURITY_ERROR, "signature does not match the license key"));
        } catch (JSONException e) {
            listener.onError(new IapResult(IapResult.RESULT_SECURITY_ERROR, "bad purchase data"));
        }
        return true;
    }

    public boolean handleLoginData(Intent data) {
        if (_loginFlowListener == null)
            return false;
        LoginFlowListener listener = _loginFlowListener;
        _loginFlowListener = null;
        listener.onSuccess();
        return true;
    }

    private boolean Verify(PurchaseData purchase) {
        try {
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT))));
            verifier.update(purchase.getPurchaseData().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}
