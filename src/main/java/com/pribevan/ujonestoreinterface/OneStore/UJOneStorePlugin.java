/*
 * Runs in-app purchases through the store's PurchaseClient and a game-server order service reached
 * through UJOneStoreInterface, whose callbacks the constructor installs. After InitOneStoreIAP
 * connects, onConnected asks the server for product IDs, the products query then triggers a
 * purchases query, and each unconsumed purchase is queued in _purchaseDataList. ProcessPurchase
 * verifies queued purchases one at a time: the server check either consumes the purchase or
 * records it in _recheckPurchaseList, and each outcome clears _waitingVerifyPurchase and calls
 * ProcessPurchase again. A new purchase goes from RequestUJOrder to a server order, then
 * DoPurchase opens OneStoreProxyActivity, and every result is reported to the game through
 * MarsMain.SendExtendMessage.
 */
package com.pribevan.ujonestoreinterface.OneStore;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.pribevan.mars.OneStore.UJOneStoreInterface;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UJOneStorePlugin
{
    /**
     * Created on the first Instance() call. The constructor overwrites the static
     * UJOneStoreInterface.Callback, so building another instance directly would redirect all
     * server responses to it.
     */
    private static UJOneStorePlugin _instance = null;

    /**
     * Sent to OneStoreProxyActivity as the "requestCode" extra and passed to
     * launchPurchaseFlowAsync, so the same value marks a purchase on both sides.
     */
    public static final int PURCHASE_REQUEST_CODE = 1000;
    /**
     * Used for the login flow, which is opened again after a purchase flow reports a security
     * exception.
     */
    public static final int LOGIN_REQUEST_CODE = 1611;
    /**
     * API version passed to every PurchaseClient call in this class.
     */
    public static final int IAP_API_VERSION = 5;

    private PurchaseClient _purchaseClient = null;
    /**
     * The single purchase whose server verification or consume is in flight. While it is non-null,
     * VerifyPurchaseData and ProcessPurchase return at once, so purchases are handled strictly one
     * after another.
     */
    private PurchaseData _waitingVerifyPurchase = null;
    /**
     * FIFO queue filled from purchase query results and from retry records; ProcessPurchase
     * removes the head.
     */
    private List<PurchaseData> _purchaseDataList = new ArrayList<>();
    /**
     * Keyed by product ID, so each product has at most one retry record, and later failures for
     * the same product update that record.
     */
    private Map<String, RecheckOneStorePurchase> _recheckPurchaseList = new HashMap<>();
    /**
     * Set in onConnected. InitOneStoreIAP uses it to skip a second connect, and RequestUJOrder
     * refuses to start an order until it is true.
     */
    private boolean _serviceConnected = false;
    /**
     * True from the order request until the order fails, the purchase flow errors, or
     * ProcessPurchase sends its final report. It blocks a second order and selects delayed rather
     * than immediate progress dismissal.
     */
    private boolean _isTryToPurchase = false;
    /**
     * Order count returned by a successful server verification. It is reset to 0 before each
     * verification, and ProcessPurchase reports only when it is above 0.
     */
    private int _ujOrderListCount = 0;
    /**
     * Kept so the login flow can rebuild the client; it stays empty until InitOneStoreIAP runs.
     */
    private String _publicKey = "";

    public static UJOneStorePlugin Instance() {
        if (_instance == null)
            _instance = new UJOneStorePlugin();
        return _instance;
    }

    public UJOneStorePlugin()
    {
        _purchaseDataList.clear();
        _recheckPurchaseList.clear();

        // Server responses arrive here, and each handler advances one step of the order or
        // verification chain.
        UJOneStoreInterface.Callback = new UJOneStoreInterface.MessageProcess()
        {
            @Override
            public void doOneStoreEventCreateOrderSucceeded(String[] args)
            {
                // args layout for this event: [0] is the product ID and [1] is the server order
                // ID.
                String productID = args[0];
                String ujOrderID = args[1];

                DoPurchase(productID, ujOrderID);
            }

            @Override
            public void doOneStoreEventCreateOrderFailed(String[] args)
            {
                // Clears the guard so the player can request another order.
                _isTryToPurchase = false;
            }

            @Override
            public void doOneStoreEventVerifyOrderSucceeded(String[] args)
            {
                // args[0] must be a decimal integer; anything else makes parseInt throw
                // NumberFormatException.
                _ujOrderListCount = Integer.parseInt(args[0]);
                // The purchase is consumed only after the server accepts it. _consumeListener then
                // frees the slot and moves the queue on.
                ConsumePurchase();
            }

            @Override
            public void doOneStoreEventVerifyOrderFailed(String[] args)
            {
                String failMsg = args[0];
                MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_VERIFY_FAILED_MSG, failMsg});

                // Relies on VerifyPurchaseData having set _waitingVerifyPurchase. The first
                // failure for a product creates a record, and later failures only add to it.
                if (!_recheckPurchaseList.containsKey(_waitingVerifyPurchase.getProductId()))
                {
                    RecheckOneStorePurchase recheckPurchase = new RecheckOneStorePurchase(_waitingVerifyPurchase);
                    recheckPurchase.RecordVerifyFail(failMsg);
                    _recheckPurchaseList.put(_waitingVerifyPurchase.getProductId(), recheckPurchase);
                }
                else
                {
                    _recheckPurchaseList.get(_waitingVerifyPurchase.getProductId()).RecordVerifyFail(failMsg);
                }

                // Must be cleared before ProcessPurchase, which otherwise returns immediately and
                // the queue would stall.
                _waitingVerifyPurchase = null;
                ProcessPurchase();
            }

            @Override
            public void doOneStoreEventRequestUJOrderListSucceeded(String[] args)
            {
                // Forwards the server's order-list value to the game, then queries unconsumed
                // purchases so any left over get verified.
                MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST,  args[0]});

                if (_purchaseClient != null)
                {
                    _purchaseClient.queryPurchasesAsync(IAP_API_VERSION, IapEnum.ProductType.IN_APP.getType(), _queryPurchaseListener);
                }
            }

            @Override
            public void doOneStoreEventRequestUJOrderListFailed(String[] args)
            {
                // A failed list request is reported to the game as a count of "0".
                MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST,  "0"});
            }

            @Override
            public void doOneStoreEventRequestAllProductIDSucceeded(String[] args)
            {
                UjLog.LogInfo("server product list count = " + args.length);
                // Every server product ID is copied into a new ArrayList for the product query.
                ArrayList<String> productList = new ArrayList<>(Arrays.asList(args));
                // Only reached after onConnected has requested the IDs, so _purchaseClient already
                // exists.
                _purchaseClient.queryProductsAsync(IAP_API_VERSION, productList, IapEnum.ProductType.IN_APP.getType(), _queryProductsListener);
            }

            @Override
            public void doOneStoreEventRequestAllProductIDFailed(String[] args)
            {

            }
        };
    }

    public void InitOneStoreIAP(String publicKey) {
        // IsLoginStatus shows a toast when it refuses.
        if (!IsLoginStatus()) return;
        if (_serviceConnected) return;

        _publicKey = publicKey;
        // A new client is built on every call that passes both guards; the connection result
        // arrives in _serviceConnectionListener.
        _purchaseClient = new PurchaseClient(MarsMain.Instance().GetContext(), publicKey);
        _purchaseClient.connect(_serviceConnectionListener);
    }

    public void RequestUJOrder(String productID, String characterID, String sessionID, String characterNickname, String uuid) {
        if (!IsLoginStatus()) return;
        if (!_serviceConnected) {
            UjLog.LogWarn(UjTools.GetStringResource("InitializeIAPBlock"));
            return;
        }

        // Either all empty or all filled is accepted, and any mix is rejected.
        boolean allInfoEmpty = (characterID.equals("") && sessionID.equals("") && characterNickname.equals(""));
        boolean allInfoReady = (!characterID.equals("") && !sessionID.equals("") && !characterNickname.equals(""));
        if (allInfoEmpty || allInfoReady) {
            // Only one order at a time. A request while one is running is dropped without a
            // message.
            if (_isTryToPurchase) return;

            // Set before the request goes out, so repeat calls made while the server answers are
            // dropped.
            _isTryToPurchase = true;
            UJOneStoreInterface.Instance().RequestCreateOrder(productID, characterID, sessionID, characterNickname, uuid);
        }
        else {
            UjLog.LogWarn("miss some character info");
        }
    }

    public void DoPurchase(String productID, String ujOrderID) {
        // The progress indicator is hidden before the store UI opens.
        WaitProgress.Instance().HideProgress();
        // The activity is opened through an AsyncTask that posts the start to the UI thread.
        new OneStoreActionTask(PURCHASE_REQUEST_CODE, productID, ujOrderID).execute();
    }

    public void VerifyPurchaseData(PurchaseData purchaseData) {
        // Only one verification runs at a time; a call made while another is pending returns
        // without queuing this purchase.
        if (_waitingVerifyPurchase != null) return;
        // Resetting the count stops a value from an earlier verification from triggering a report
        // for this one.
        _ujOrderListCount = 0;
        _waitingVerifyPurchase = purchaseData;
        // The server receives the purchase signature together with the raw purchase data string.
        UJOneStoreInterface.Instance().RequestVerifyOrder(purchaseData.getSignature(), purchaseData.getPurchaseData());
    }

    public void ConsumePurchase() {
        // Does nothing when no verified purchase is waiting.
        if (_waitingVerifyPurchase == null) return;
        _purchaseClient.consumeAsync(IAP_API_VERSION, _waitingVerifyPurchase, _consumeListener);
    }

    public void RequestUJOrderList(String characterID, String sessionID, String characterNickname) {
        if (!IsLoginStatus()) return;

        // Applies the same all-or-none rule for character info as RequestUJOrder.
        boolean allInfoEmpty = (characterID.equals("") && sessionID.equals("") && characterNickname.equals(""));
        boolean allInfoReady = (!characterID.equals("") && !sessionID.equals("") && !characterNickname.equals(""));
        if (allInfoEmpty || allInfoReady) {
            UJOneStoreInterface.Instance().RequestUJOrderList(characterID, sessionID, characterNickname);
        }
        else {
            UjLog.LogWarn("miss some character info");
        }
    }

    public PurchaseClient GetPurchaseClient() {
        return _purchaseClient;
    }

    /**
     * Passes the server order ID and the logged-in player ID along with the product ID. The
     * outcome arrives in _purchaseFlowListener, whose success path starts verification.
     */
    public void LaunchPurchaseFlow(Activity activity, String productID, String ujOrderID)
    {
        String userID = LoginMgr.Instance().PlayerID();
        _purchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, // 5
                activity, PURCHASE_REQUEST_CODE, productID,
                "", IapEnum.ProductType.IN_APP.getType(),
                ujOrderID, userID,
                false, _purchaseFlowListener);
    }

    /**
     * On success, _loginFlowListener discards this client and connects a new one.
     */
    public void LaunchLoginFlow(Activity activity)
    {
        _purchaseClient.launchLoginFlowAsync(IAP_API_VERSION, activity, LOGIN_REQUEST_CODE, _loginFlowListener);
    }

    /**
     * Lets outside code set or clear the same guard that RequestUJOrder checks.
     */
    public void SetTryToPruchase(boolean isTryToBuy) {
        _isTryToPurchase = isTryToBuy;
    }

    // private function
    private void ProcessPurchase() {
        // Advances the verification queue; it does nothing while a purchase is still being
        // verified or consumed.
        if (_waitingVerifyPurchase != null)
            return;

        // Freshly queried purchases are verified before any retries.
        if (_purchaseDataList.size() > 0) {
            VerifyPurchaseData(_purchaseDataList.remove(0));
        }
        else {
            if (_recheckPurchaseList.size() > 0) {
                // 第一關沒過, 重試一遍
                for (String productID : _recheckPurchaseList.keySet()) {
                    RecheckOneStorePurchase recheck = _recheckPurchaseList.get(productID);
                    if (recheck.CanTryAgain()) {
                        // Only records that allow another attempt are queued again. Records stay
                        // in the map until a consume success or error removes them.
                        _purchaseDataList.add(recheck.GetPurchaseData());
                    }
                }

                if (_purchaseDataList.size() > 0) {
                    VerifyPurchaseData(_purchaseDataList.remove(0));
                }
                else if (_ujOrderListCount > 0) {
                    // After a purchase, for example, the indicator stays up 2000 ms longer;
                    // otherwise it closes at once.
                    if (_isTryToPurchase){
                        _isTryToPurchase = false;
                        DelayDismissProgress(2000);
                    }
                    else {
                        WaitProgress.Instance().DismissProgress();
                    }
                    MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST,  String.valueOf(_ujOrderListCount)});
                }
            }
            else if (_ujOrderListCount > 0) {
                if (_isTryToPurchase){
                    _isTryToPurchase = false;
                    DelayDismissProgress(2000);
                }
                else {
                    WaitProgress.Instance().DismissProgress();
                }

                MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST,  String.valueOf(_ujOrderListCount)});
            }
        }
    }

    private boolean IsLoginStatus() {
        // NOT_LOGIN, DUPLICATE and DIRTY each show a toast and refuse; LOGIN_SUCCESS passes.
        switch (LoginMgr.Instance().GetLoginState()) {
            case NOT_LOGIN: {
                UjTools.SafeToast(UjTools.GetStringResource("PleaseLoginFirst"));
                return false;
            }
            case LOGIN_SUCCESS: {
                return true;
            }
            case DUPLICATE: {
                UjTools.SafeToast(UjTools.GetStringResource("IllegalSession"));
                return false;
            }
            case DIRTY: {
                UjTools.SafeToast(UjTools.GetStringResource("IllegalPasskey"));
                return false;
            }
        }

        // Any state not matched above is allowed through.
        return true;
    }

    private class DismissProgressTask extends TimerTask{
        @Override
        public void run() {
            WaitProgress.Instance().DismissProgress();
        }
    }

    public void DelayDismissProgress(int delayTime) {
        // A daemon timer does not keep the process alive; each call creates its own timer, which
        // runs the dismiss task once after delayTime milliseconds.
        Timer timer = new Timer(true);
        timer.schedule(new DismissProgressTask(), delayTime);
    }

    //region one store interface
    PurchaseClient.ServiceConnectionListener _serviceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            UjLog.LogInfo( "One Store service connected");

            // Marks the service as ready, tells the game that initialisation finished, then asks
            // the server for product IDs, which starts the product and purchase queries.
            _serviceConnected = true;
            MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_INIT_FINISHED_MSG,  "1"});
            UJOneStoreInterface.Instance().RequestAllProductID();
        }

        @Override
        public void onDisconnected() {
            UjLog.LogInfo( "One Store service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            // Opens the update or install flow on the current activity.
            PurchaseClient.launchUpdateOrInstallFlow(MarsMain.Instance().GetActivity());
        }
    };

    PurchaseClient.QueryProductsListener _queryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> productDetails) {
            // Only the count of product details is logged; the details are not kept, and the query
            // serves to lead into the purchases query.
            UjLog.LogInfo( "available product count = " +productDetails.size());
            _purchaseClient.queryPurchasesAsync(IAP_API_VERSION, IapEnum.ProductType.IN_APP.getType(), _queryPurchaseListener);
        }

        @Override
        public void onErrorSecurityException() {

        }

        @Override
        public void onErrorNeedUpdateException() {

        }

        @Override
        public void onErrorRemoteException() {

        }

        @Override
        public void onError(IapResult iapResult) {
            UjLog.LogInfo("[QueryProductsListener]onError:" +  iapResult.toString());
        }
    };

    PurchaseClient.QueryPurchaseListener _queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String purchaseContinuationToken) {
            UjLog.LogInfo("[QueryPurchaseListener] onSuccess list count = " +purchaseDataList.size());
            // An empty result neither changes the queue nor sends a report.
            if (purchaseDataList.size() > 0) {
                // New purchases go onto the queue, and ProcessPurchase starts one verification if
                // none is running.
                _purchaseDataList.addAll(purchaseDataList);
                ProcessPurchase();
            }
        }

        @Override
        public void onErrorSecurityException() {

        }

        @Override
        public void onErrorNeedUpdateException() {

        }

        @Override
        public void onErrorRemoteException() {

        }

        @Override
        public void onError(IapResult iapResult) {
        }
    };

    PurchaseClient.PurchaseFlowListener _purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            // A completed purchase goes straight to server verification; it runs only if no other
            // verification is pending.
            VerifyPurchaseData(purchaseData);
        }

        @Override
        public void onError(IapResult iapResult) {
            UjLog.LogInfo("[PurchaseFlowListener]onError");
            _isTryToPurchase = false;
            WaitProgress.Instance().DismissProgress();
            // The store error code is sent to the game as a decimal string.
            MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_PURCHASE_FAILED_MSG,  iapResult.getCode()+""});
        }

        @Override
        public void onErrorSecurityException() {
            UjLog.LogInfo("[PurchaseFlowListener]onErrorSecurityException");
            _isTryToPurchase = false;
            WaitProgress.Instance().DismissProgress();
            // After a security error, the proxy activity opens again with the login request code
            // and empty product and order IDs.
            new OneStoreActionTask(LOGIN_REQUEST_CODE, "", "").execute();
        }

        @Override
        public void onErrorNeedUpdateException() {
            UjLog.LogInfo("[PurchaseFlowListener]onErrorNeedUpdateException");
            _isTryToPurchase = false;
            WaitProgress.Instance().DismissProgress();
        }

        @Override
        public void onErrorRemoteException() {
            UjLog.LogInfo("[PurchaseFlowListener]onErrorRemoteException");
            _isTryToPurchase = false;
            WaitProgress.Instance().DismissProgress();
        }
    };

    PurchaseClient.ConsumeListener _consumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            // A consume success and a consume error both drop the retry record and advance the
            // queue, so a consume failure is not retried here.
            if (_recheckPurchaseList.containsKey(_waitingVerifyPurchase.getProductId()))
                _recheckPurchaseList.remove(_waitingVerifyPurchase.getProductId());

            _waitingVerifyPurchase = null;
            ProcessPurchase();
        }

        @Override
        public void onErrorSecurityException() {

        }

        @Override
        public void onErrorNeedUpdateException() {

        }

        @Override
        public void onErrorRemoteException() {

        }

        @Override
        public void onError(IapResult iapResult) {
            // Same cleanup as onSuccess; the slot is freed even though the consume failed.
            if (_recheckPurchaseList.containsKey(_waitingVerifyPurchase.getProductId()))
                _recheckPurchaseList.remove(_waitingVerifyPurchase.getProductId());

            _waitingVerifyPurchase = null;
            ProcessPurchase();
        }
    };

    PurchaseClient.LoginFlowListener _loginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            UjLog.LogInfo("[LoginFlowListener]onSuccess");
            // The old client is ended before a new one is built with the stored key; its
            // onConnected then repeats the product and purchase queries.
            _purchaseClient.terminate();
            // An empty key means InitOneStoreIAP never ran, so there is nothing to reconnect.
            if (!_publicKey.equals("")) {
                _purchaseClient = new PurchaseClient(MarsMain.Instance().GetContext(), _publicKey);
                _purchaseClient.connect(_serviceConnectionListener);
            }
        }

        @Override
        public void onErrorSecurityException() {
            UjLog.LogInfo("[LoginFlowListener]onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UjLog.LogInfo("[LoginFlowListener]onErrorNeedUpdateException");
        }

        @Override
        public void onErrorRemoteException() {
            UjLog.LogInfo("[LoginFlowListener]onErrorRemoteException");
        }

        @Override
        public void onError(IapResult iapResult) {
            UjLog.LogInfo("[LoginFlowListener]onError:" + iapResult.toString());
        }
    };
    //endregion

    //region AsyncTask
    private class OneStoreActionTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Fields copied from the constructor and read on the UI thread when the activity intent is
         * built.
         */
        int _requestCode = 0;
        String _productID = "";
        String _ujOrderID = "";

        private OneStoreActionTask(int requestCode, String productID, String ujOrderID){
            _requestCode = requestCode;
            _productID = productID;
            _ujOrderID = ujOrderID;
        }

        @Override
        protected void onPreExecute() {
            UjLog.LogInfo("OneStoreActionTask onPreExecute]");
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            UjLog.LogInfo("OneStoreActionTask doInBackground]");
            // doInBackground runs off the main thread, but activities must be started from the UI
            // thread, so the start is posted there; the task returns without waiting for it to
            // run.
            MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // OneStoreProxyActivity reads the extras "requestCode", "productID" and
                    // "ujOrderID".
                    Intent intent = new Intent(MarsMain.Instance().GetActivity(), OneStoreProxyActivity.class);
                    intent.putExtra("requestCode", _requestCode);
                    intent.putExtra("productID", _productID);
                    intent.putExtra("ujOrderID", _ujOrderID);
                    MarsMain.Instance().GetActivity().startActivity(intent);
                }
            });

            // The constant result is only logged in onPostExecute.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            UjLog.LogInfo("OneStoreActionTask onPostExecute]");
        }
    }
    //endregion
}
