/*
 * Drives in-app billing through IabHelper for one shared plugin instance. Init sends the public
 * key to the game server and starts billing setup, RequestUJOrder asks the server for an order,
 * and DoPurchase opens GoogleIABProxyActivity, whose purchase result lands in
 * _purchaseFinishedListener. Each purchase goes to the server for verification one at a time
 * through _waitingVerifyPurchase, with the rest queued in _purchaseList. A server reply leads to
 * doConsumeAsync or RecordVerifyFailAndContinue, and each consume or failure starts the next
 * verify or, once the queue is empty, DoRecheck. Unfinished orders are found by querying inventory
 * in batches of ten skus, which also fills the price details read by the GetSku methods, while
 * boolean flags block overlapping requests.
 */
package com.pribevan.mars.GoogleIAB;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pribevan.mars.GoogleIAB.util.IabHelper;
import com.pribevan.mars.GoogleIAB.util.IabResult;
import com.pribevan.mars.GoogleIAB.util.Inventory;
import com.pribevan.mars.GoogleIAB.util.Purchase;
import com.pribevan.mars.GoogleIAB.util.SkuDetails;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.facebook.FacebookPlugin;
import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.platform.GooglePlatform;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once Init registers it with ProcessLifecycleOwner, the plugin sees app start and stop events, so
 * onAppForeground can notice a purchase screen that never moved past the start state.
 */
public class GoogleIABPlugin extends GoogleIABPluginBase implements LifecycleObserver {
    /**
     * Set only when a billing setup succeeds and cleared by DoDispose. RequestUJOrder and
     * RecheckProductList read it together with _init_error_code to decide whether to block.
     */
    private Boolean _isInited = false;
    private Boolean _isRSAKeyNotMatch = false;
    private IabHelper _helper = null;
    /**
     * The single purchase now awaiting a server verify reply. While it is non-null,
     * doPurchaseVerify refuses a new purchase, so verifies never overlap.
     */
    private Purchase _waitingVerifyPurchase = null;
    /**
     * Remembers the sku of the last DoPurchase so the cancel branch of _purchaseFinishedListener
     * can put it in the checkout event.
     */
    private String _logSku = "";
    /**
     * Queue of purchases still to verify. Each verify ends by removing index 0 and passing it to
     * doPurchaseVerify, so the queue is handled first in, first out.
     */
    private List<Purchase> _purchaseList = new ArrayList<>();
    private String _googleRSAKey = "";
    /**
     * Skus still waiting for an inventory query after the current batch. consumeItems stores the
     * caller's list here, and the inventory listener takes the next batch from it.
     */
    private List<String> _skuList = new ArrayList<>();
    /**
     * Skus to look up when searching for unfinished orders. Init clears this list before setup, so
     * setup success only queries a list that SetRecheckSkuList supplied after Init began.
     */
    private List<String> _recheckSkuList = new ArrayList<>();
    /**
     * Largest number of skus sent in one inventory query; longer lists are split into batches of
     * this size.
     */
    private final int MaxConsumeNumber = 10;
    /**
     * True while an inventory query is running. consumeItems returns at once while it is set, and
     * the inventory listener clears it first thing.
     */
    private Boolean _isWaitingInventory = false;
    /**
     * Sku details gathered from the inventory queries, keyed by sku. consumeItems clears the map
     * before each new round of queries.
     */
    private Map<String, SkuDetails> _skuDetailList = new HashMap<>();
    /**
     * Skus of the batch currently being queried. The listener walks this same list to store
     * details, so it must not change until the reply arrives.
     */
    private List<String> _tempSkuList = new ArrayList<>();
    /**
     * Locks the purchase path from RequestUJOrder until the purchase result arrives, a send fails,
     * the start-state timeout fires, or DoRecheck ends the flow.
     */
    private Boolean _isTryToPurchase = false;
    /**
     * Guards RecheckProductList against a second request while one search is running. It is
     * cleared when the search finds purchases, finds none, fails, or cannot start a query.
     */
    private Boolean _isRequestRecheckProductList = false;

    /**
     * Caps the reconnects made when the billing service disconnects during setup.
     */
    private final int MaxReconnectCount = 5;
    /**
     * Counts every reconnect attempt and is never reset here, so after five attempts
     * ReconnectBillingService gives up for the life of the instance.
     */
    private int _tryToReconnectCount = 0;
    /**
     * These hold the sku and order number across ReconnectAndPurchase's async setup so DoPurchase
     * can be retried with them.
     */
    private String _purchaseSku = "";
    private String _purchaseToken = "";

    /**
     * Purchase screen state: DoPurchase sets Start, CheckActivityStatusTask turns a lingering
     * Start back into None, and Running is reached only through SetActivityStatus.
     */
    public static final int ActivityStatusNone = 0;
    public static final int ActivityStatusStart = 1;
    public static final int ActivityStatusRunning = 2;
    private int _activityStatus = ActivityStatusNone;
    /**
     * Last setup failure code from Init, with 0 meaning no failure. A nonzero code while not
     * inited makes RequestUJOrder and RecheckProductList show the matching toast and stop.
     */
    private int _init_error_code = 0;

    // purchases whose verification failed, keyed by sku
    private Map<String, RecheckPurchase> _recheckPurchaseList = new HashMap<>();

    /**
     * Optional listener told when a purchase fails with response 7; it is skipped when null.
     */
    public static MessageProcess Callback = null;
    private static GoogleIABPlugin _instance = null;
    /**
     * Created on the first call and returned on every later call, so all callers share the same
     * state.
     */
    public static GoogleIABPlugin Instance()
    {
        if (null == _instance)
            _instance = new GoogleIABPlugin();
        return _instance;
    }

    public void Init(String publicKey)
    {
        // When already inited, it sends success and the stored key to the server again, and skips
        // setup.
        if (_isInited)
        {
            SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"1"});
            NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
                    NetworkDefine.CMD_GOOGLE_RSA_KEY,
                    new String[]{_googleRSAKey});
            return;
        }
        // Without a logged-in user or a network connection, Init returns without sending any
        // message, and the caller gets no INIT_FINISHED reply.
        if (!LoginMgr.Instance().CheckLoginState())
            return;
        if(!UjTools.CheckNetworkConnection())
            return;
        // Register for Lifecycle callbacks
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        UjLog.LogInfo("start init google IAB");
        _googleRSAKey = publicKey;
        // The key reaches the server before setup starts, so the server has it even if setup later
        // fails.
        NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
                NetworkDefine.CMD_GOOGLE_RSA_KEY,
                new String[]{_googleRSAKey});
        _helper = new IabHelper(GetActivity(), publicKey);

        // A fresh helper starts with empty queues and recheck data, so nothing left from an
        // earlier helper is verified or consumed by this one.
        _purchaseList = new ArrayList<>();
        _skuList = new ArrayList<>();
        _recheckSkuList.clear();
        _recheckPurchaseList.clear();
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // A disconnected service goes to ReconnectBillingService and returns early. It
                    // sets no _init_error_code and sends no INIT_FINISHED message.
                    if (result.getResponse() == IabHelper.IABHELPER_SERVICE_DISCONNECTED) {
                        ReconnectBillingService();
                        return;
                    } else {
                        DoDispose();
                    }
                    //Google play init fail
                    _init_error_code = result.getResponse();
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        UjTools.SafeToast(UjTools.GetStringResource("NoAccountFound"));
                        SendMessage(GooglePlatform.GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG, new String[]{"0"});
                    }
                    else if (result.getResponse() == IabHelper.IABHELPER_BILLING_API_UNSUPPORTED)
                    {
                        UjTools.SafeToast(UjTools.GetStringResource("BillingServiceDeprecated"));
                    }
                    else
                    {
                        UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
                    }
                    SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
                }
                else
                {
                    _init_error_code = 0;
                    UjLog.LogInfo("init done, request all product id");
                    _isInited = true;
                    SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"1"});
                    // Starts the search for unfinished orders right after setup. A copy is passed
                    // because consumeItems removes entries from its argument.
                    if (_recheckSkuList.size() > 0)
                        consumeItems(new ArrayList<>(_recheckSkuList));
                }
            }
        });
    }

    public Boolean IsInited()
    {
        return _isInited;
    }

    public void SetActivityStatus(int status)
    {
        _activityStatus = status;
    }

    public int GetActivityStatus()
    {
        return _activityStatus;
    }

    public int GetPurchaseListCount()
    {
        return _purchaseList.size();
    }

    public void SetTryToPurchase(Boolean b)
    {
        _isTryToPurchase = b;
    }

    /**
     * Releases the helper and marks the plugin not inited. Every path that needs billing checks
     * for a null _helper or _isInited, so this also makes DoPurchase reconnect on its next call.
     */
    public void DoDispose()
    {
        if (null != _helper)
            _helper.dispose();
        _isInited = false;
        _helper = null;
    }

    /**
     * Checks run in order: login, key mismatch, recorded setup failure, purchase lock, then a
     * pending verify. Only when all pass does it ask the server to create an order.
     */
    public void RequestUJOrder(String pid, String userId, String serverId, String roleId, String cont)
    {
        if (!LoginMgr.Instance().CheckLoginState())
            return;
        if (_isRSAKeyNotMatch)
        {
            //rsa key not match, can't purchase
            UjTools.SafeToast(UjTools.GetStringResource("GoogleRSAKeyNotMatch"));
            return;
        }
        if (!_isInited && _init_error_code != 0)
        {
            if (_init_error_code == IabHelper.IABHELPER_BILLING_API_UNSUPPORTED)
                UjTools.SafeToast(UjTools.GetStringResource("BillingServiceDeprecated"));
            else if (_init_error_code == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
                UjTools.SafeToast(UjTools.GetStringResource("NoAccountFound"));
            else
                UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
            UjLog.LogWarn(UjTools.GetStringResource("InitializeIAPBlock") + ", code = " + _init_error_code);
            return;
        }

        if (_isTryToPurchase)
        {
            //purchase function is locked
            return;
        }

        // A purchase still waiting for verify stops this order. The pending purchase is dropped
        // from the wait slot, and a search for unfinished orders runs in its place.
        if (_waitingVerifyPurchase != null)
        {
            //there exist an order not finished yet
            _waitingVerifyPurchase = null;
            RecheckProductList();
            return;
        }

        // Character info must be all empty or all filled. For example, userId "u", serverId "" and
        // roleId "r" only logs a warning, and no order is sent.
        if ((userId.equals("") && serverId.equals("") && roleId.equals("")) ||
            (!userId.equals("") && !serverId.equals("") && !roleId.equals("")))
        {
            _isTryToPurchase = true;
            //request ok, start to transmit request
            if(-1 == NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
                    NetworkDefine.CMD_GOOGLE_CREATE_ORDER,
                    new String[]{pid, userId, serverId, roleId, cont}))
            {
                _isTryToPurchase = false;
                WaitProgress.Instance().DismissProgress();
            }
        }
        else
        {
            UjLog.LogWarn("miss some character info");
        }
    }

    /**
     * Without a helper, it rebuilds one and retries this call from the setup callback. Otherwise
     * it marks the screen state Start and opens the proxy activity through GoogleActionTask.
     */
    public void DoPurchase(String sku, String ujOrderNo, String developerPayload)
    {
        if (null == _helper)
        {
            //reconnect
            ReconnectAndPurchase(sku, ujOrderNo, developerPayload);
            return;
        }
        UjLog.LogInfo("start google billing");
        _logSku = sku;
        // The dialog is hidden but not dismissed, so it can return while the purchase continues.
        WaitProgress.Instance().HideProgress();

        // Must be set before the proxy activity opens, so onAppForeground can detect a return to
        // the app that left the purchase in the start state.
        _activityStatus = ActivityStatusStart;
        new GoogleActionTask(sku, ujOrderNo, developerPayload).execute();
    }

    public void RequestUJOrderList(String userId, String serverId, String roleId)
    {
        if (!LoginMgr.Instance().CheckLoginState())
            return;

        // Uses the same all-empty or all-filled rule for character info as RequestUJOrder.
        if ((userId.equals("") && serverId.equals("") && roleId.equals("")) ||
                (!userId.equals("") && !serverId.equals("") && !roleId.equals("")))
        {
            //request ok, start to transmit request
            NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
                    NetworkDefine.CMD_UJ_ORDER_LIST,
                    new String[]{userId, serverId, roleId});
        }
        else
        {
            UjLog.LogWarn("miss some character info");
        }
    }

    /**
     * Results reach _purchaseFinishedListener once handleActivityResult passes the activity result
     * to the helper. Without a helper, nothing is launched and no result follows.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String verifyToken, String developerPayload)
    {
        //launch google purchase flow
        if (null == _helper)
            return;
        _helper.launchPurchaseFlow(activity, sku, 10001, _purchaseFinishedListener, verifyToken,
                developerPayload);
    }

    public boolean handleActivityResult(int reqCode, int resCode, Intent data)
    {
        //handle google purchase result, please call this function in main activity onActivityResult callback
        if (null == _helper)
            return false;
        return _helper.handleActivityResult(reqCode, resCode, data);
    }

    /**
     * Queries the full inventory with no sku list, and the result goes through the same listener
     * as the batched queries.
     */
    public void consumeItem()
    {
        //consume all purchase item
        _helper.queryInventoryAsync(_receivedInventoryListener);
    }

    /**
     * Splits the skus into batches of MaxConsumeNumber and queries one batch at a time;
     * _receivedInventoryListener sends the next batch. For example, 23 skus are queried as 10,
     * then 10, then 3. The argument list is changed and kept as _skuList, so callers pass a copy.
     */
    public void consumeItems(List<String> skuList)
    {
        //consume all purchase item
        if (_isWaitingInventory)
            return;
        if (null == _helper)
            return;
        // Clearing these starts a fresh round: the old queue, leftover batches and details are
        // dropped before the first batch is sent.
        _skuList.clear();
        _purchaseList.clear();
        _skuDetailList.clear();
        if (skuList.size() > MaxConsumeNumber)
        {
            //split product length into group
            _tempSkuList.clear();
            for (int i = 0; i < MaxConsumeNumber; ++i)
            {
                _tempSkuList.add(skuList.remove(0));
            }
            // The 13 skus left from 23 stay in the caller's list, which becomes the queue for the
            // later batches.
            _skuList = skuList;
            _isWaitingInventory = true;
            try
            {
                _helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // No query runs, so nothing waits for one.
                _isWaitingInventory = false;
                _isRequestRecheckProductList = false;
                WaitProgress.Instance().DismissProgress();
            }
        }
        else
        {
            // With 10 or fewer skus there is one batch, and _skuList stays empty, so the first
            // reply goes straight to purchase handling.
            _tempSkuList.clear();
            _tempSkuList.addAll(skuList);
            _isWaitingInventory = true;
            try
            {
                _helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // No query runs, so nothing waits for one.
                _isWaitingInventory = false;
                _isRequestRecheckProductList = false;
                WaitProgress.Instance().DismissProgress();
            }
        }
    }

    /**
     * Meant to be called after the server accepts the pending purchase. The consume result goes to
     * _consumeFinishedListener, which clears the wait slot and moves on.
     */
    public void doConsumeAsync()
    {
        if (_waitingVerifyPurchase == null)
            return;
        UjLog.LogInfo("consume item...");
        _helper.consumeAsync(_waitingVerifyPurchase, _consumeFinishedListener);
    }

    /**
     * Only one verify runs at a time. The server reply is expected to lead to doConsumeAsync or
     * RecordVerifyFailAndContinue, both of which use the purchase stored here.
     */
    public void doPurchaseVerify(Purchase p)
    {
        if (_waitingVerifyPurchase != null)
            return;
        UjLog.LogInfo("start purchase verify");
        // Set before the verify is sent, so doConsumeAsync and RecordVerifyFailAndContinue act on
        // this purchase when the reply comes.
        _waitingVerifyPurchase = p;
        // On a failed send, the purchase lock and dialog are released, but the purchase stays in
        // the wait slot.
        if (-1 ==
            NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
                NetworkDefine.CMD_GOOGLE_VERIFY_PURCHASE,
                new String[]{p.getSignature(), p.getOriginalJson()}))
        {
            _isTryToPurchase = false;
            WaitProgress.Instance().DismissProgress();
        }
    }

    /**
     * Once the flag is set, RequestUJOrder and RecheckProductList refuse to run for the life of
     * the instance, because nothing here clears it.
     */
    public void SendRSAKeyNotMatchEvent()
    {
        _isRSAKeyNotMatch = true;
        SendMessage(GooglePlatform.GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH, new String[]{"0"});
    }

    /**
     * Returns "-1" when no inventory query has returned details for the sku. Details exist only
     * for skus that were passed to consumeItems.
     */
    public String GetSkuPrice(String sku)
    {
        if (_skuDetailList.containsKey(sku))
        {
            UjLog.LogInfo(_skuDetailList.get(sku).toString());
            return _skuDetailList.get(sku).getPrice();
        }
        return "-1";
    }

    public String GetSkuCurrency(String sku)
    {
        if (!_skuDetailList.containsKey(sku))
            return "-1";

        try
        {
            // The SkuDetails text is parsed as JSON from index 11 onward to read the currency
            // code. On a parse error the method falls through to "-1".
            JSONObject js = new JSONObject(_skuDetailList.get(sku).toString().substring(11));
            return js.getString("price_currency_code");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return "-1";
    }

    /**
     * Rebuilds a number from the store's price text and formats it with the default locale and the
     * sku's currency. It returns "-1" when there are no details or the price text cannot be
     * rebuilt.
     */
    public String GetSkuFormatPrice(String sku)
    {
        if (!_skuDetailList.containsKey(sku))
            return "-1";

        String result = "-1";
        try
        {
            JSONObject js = new JSONObject(_skuDetailList.get(sku).toString().substring(11));
            String currency = js.getString("price_currency_code");
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            numberFormat.setCurrency(Currency.getInstance(currency));
            String price = _skuDetailList.get(sku).getPrice();
            // Every non-digit is stripped from each side of the dot. For example, "NT$1,234.50"
            // splits into "NT$1,234" and "50" and becomes "1234.50", while "$1,200" with no dot
            // becomes "1200".
            String[] val = price.split("\\.");
            boolean bPrint = true;
            String strFormat = "";
            if (price.contains("."))
            {
                // Text such as "1.234.56" or "12." does not split into exactly two parts, so
                // bPrint turns false and the result stays "-1".
                if (val.length == 2)
                    strFormat = val[0].replaceAll("\\D", "") + "." + val[1].replaceAll("\\D", "");
                else
                    bPrint = false;
            }
            else
            {
                strFormat = val[0].replaceAll("\\D", "");
            }
            if (bPrint)
            {
                // A dotted price is formatted as a float and a plain one as an int, so a
                // whole-number price keeps no added fraction part from the parsed value.
                if (price.contains("."))
                {
                    float fV = Float.parseFloat(strFormat);
                    result = numberFormat.format(fV);
                }
                else
                {
                    int iV = Integer.parseInt(strFormat);
                    result = numberFormat.format(iV);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Moves any purchase waiting for verify into the queue and consumes the whole queue in one
     * call on the UI thread. _consumeMultiFinishedListener only logs the results.
     */
    public void ConsumeAll()
    {
        if (_waitingVerifyPurchase != null)
        {
            _purchaseList.add(_waitingVerifyPurchase);
            _waitingVerifyPurchase = null;
        }
        if (_purchaseList.isEmpty())
            return;
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _helper.consumeAsync(_purchaseList, _consumeMultiFinishedListener);
            }
        });
    }

    /**
     * Stored as a copy, so later changes to the caller's list do not change which skus are
     * searched.
     */
    public void SetRecheckSkuList(ArrayList<String> list)
    {
        _recheckSkuList = new ArrayList<>(list);
    }

    /**
     * Shows a progress dialog and searches every sku in _recheckSkuList for unfinished orders. It
     * has the same guards as RequestUJOrder, plus _isRequestRecheckProductList to stop a second
     * search while one runs.
     */
    public void RecheckProductList()
    {
        if (!LoginMgr.Instance().CheckLoginState())
            return;
        //RSA KEY not match, do nothing
        if (_isRSAKeyNotMatch)
        {
            UjTools.SafeToast(UjTools.GetStringResource("GoogleRSAKeyNotMatch"));
            return;
        }
        if (!_isInited && _init_error_code != 0)
        {
            if (_init_error_code == IabHelper.IABHELPER_BILLING_API_UNSUPPORTED)
                UjTools.SafeToast(UjTools.GetStringResource("BillingServiceDeprecated"));
            else if (_init_error_code == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
                UjTools.SafeToast(UjTools.GetStringResource("NoAccountFound"));
            else
                UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
            UjLog.LogWarn(UjTools.GetStringResource("InitializeIAPBlock2") + ", code = " + _init_error_code);
            return;
        }
        if (_isRequestRecheckProductList)
            return;
        _isRequestRecheckProductList = true;
        WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("LookingForUnfinishOrder"));
        WaitProgress.Instance().ShowProgress();
        consumeItems(new ArrayList<>(_recheckSkuList));
    }

    /**
     * Called when the server rejects the pending purchase. The failure is counted per sku in a
     * RecheckPurchase, then the next queued purchase is verified, or DoRecheck runs once the queue
     * is empty.
     */
    public void RecordVerifyFailAndContinue(String reason)
    {
        if (_waitingVerifyPurchase != null)
        {
            String sku = _waitingVerifyPurchase.getSku();
            // One entry per sku, so a repeated failure for the same sku adds to the existing
            // record instead of adding a new one.
            if (_recheckPurchaseList.containsKey(sku))
            {
                //add fail
                _recheckPurchaseList.get(sku).RecordVerifyFail(reason);
            }
            else
            {
                //new product id
                RecheckPurchase recheckPurchase = new RecheckPurchase(_waitingVerifyPurchase);
                recheckPurchase.RecordVerifyFail(reason);
                _recheckPurchaseList.put(sku, recheckPurchase);
            }
            _waitingVerifyPurchase = null;
            //do other verify
            if (_purchaseList.size() > 0)
            {
                doPurchaseVerify(_purchaseList.remove(0));
            }
            else
            {
                DoRecheck();
            }
        }
    }

    public GoogleIABPlugin()
    {
    }

    /**
     * Requeues each failed purchase whose RecheckPurchase still allows another try and verifies
     * the first. With nothing to retry, it ends the flow: during a purchase the dialog closes
     * after 2000 ms on a daemon timer, otherwise at once.
     */
    private void DoRecheck()
    {
        if (_recheckPurchaseList.size() > 0)
        {
            //start recheck
            RecheckPurchase recheckPurchase;
            for (String key : _recheckPurchaseList.keySet())
            {
                recheckPurchase = _recheckPurchaseList.get(key);
                // Purchases that may not be tried again stay in the map but are not queued, so
                // they are skipped on this pass.
                if (recheckPurchase.CanTryAgain())
                    _purchaseList.add(recheckPurchase.GetPurchase());
            }
            if (_purchaseList.size() > 0)
            {
                //start verify
                UjTools.SafeToast(UjTools.GetStringResource("VerifyOrderTryAgain"));
                doPurchaseVerify(_purchaseList.remove(0));
            }
            else
            {
                if (_isTryToPurchase)
                {
                    //purchase process finished, dismiss progress after a delay
                    _isTryToPurchase = false;
                    Timer timer = new Timer(true);
                    timer.schedule(new DismissProgressTask(), 2000);
                }
                else
                {
                    WaitProgress.Instance().DismissProgress();
                }
            }
        }
        else
        {
            if (_isTryToPurchase)
            {
                //purchase process finished, dismiss progress after a delay
                _isTryToPurchase = false;
                Timer timer = new Timer(true);
                timer.schedule(new DismissProgressTask(), 2000);
            }
            else
            {
                WaitProgress.Instance().DismissProgress();
            }
        }
    }

    /**
     * Builds a new helper from the stored key and calls DoPurchase again when setup succeeds. An
     * empty key means Init never stored one, so the purchase ends here. developerPayload reaches
     * the callback through the listener's capture.
     */
    private void ReconnectAndPurchase(String sku, String ujOrderNo, String developerPayload)
    {
        if (_googleRSAKey.equals(""))
            return;
        //keep purchase parameters until setup finishes
        _purchaseSku = sku;
        _purchaseToken = ujOrderNo;
        _helper = new IabHelper(GetActivity(), _googleRSAKey);
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup ends the purchase by releasing the lock and dialog and telling
                // the user the billing service is disconnected.
                if (!result.isSuccess()) {
                    DoDispose();
                    _isTryToPurchase = false;
                    WaitProgress.Instance().DismissProgress();
                    UjTools.SafeToast(UjTools.GetStringResource("BillingServiceDisconnected"));
                }
                else
                {
                    DoPurchase(_purchaseSku, _purchaseToken, developerPayload);
                }
            }
        });
    }

    /**
     * Retries setup while the service stays disconnected, up to MaxReconnectCount times. The count
     * only grows in this class, so the limit covers all reconnects for the life of the instance.
     */
    private void ReconnectBillingService()
    {
        // Disposing first releases the old helper and clears _isInited before the count is
        // checked, so a call that gives up still leaves the plugin not inited.
        DoDispose();
        if (_googleRSAKey.equals(""))
            return;
        if (_tryToReconnectCount >= MaxReconnectCount)
            return;

        UjLog.LogInfo("try to reconnect billing service");
        _tryToReconnectCount++;
        _helper = new IabHelper(GetActivity(), _googleRSAKey);
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {

                    if (result.getResponse() == IabHelper.IABHELPER_SERVICE_DISCONNECTED)
                    {
                        ReconnectBillingService();
                        return;
                    }
                    DoDispose();
                }
                else
                {
                    // A successful reconnect marks the plugin inited and resumes the
                    // unfinished-order search, but it sends no INIT_FINISHED message and leaves
                    // _init_error_code as it was.
                    _isInited = true;
                    if (_recheckSkuList.size() > 0)
                        consumeItems(new ArrayList<>(_recheckSkuList));
                }
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        UjLog.LogInfo("Detect App To Background");
    }

    /**
     * Coming back to the foreground while the state is still Start may mean the purchase screen
     * never got further. The check waits 1000 ms on a daemon timer so a late Running update can
     * land first.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        UjLog.LogInfo("Detect App To Foreground");
        if (_activityStatus == ActivityStatusStart)
        {
            //detect going back
            Timer t = new Timer(true);
            t.schedule(new CheckActivityStatusTask(), 1000);
        }
    }

    /**
     * Runs on the timer thread. If the state is still Start, it unlocks purchasing, closes the
     * dialog and resets the state to None.
     */
    private class CheckActivityStatusTask extends TimerTask
    {

        @Override
        public void run() {
            if (_activityStatus == ActivityStatusStart)
            {
                //purchase activity did not start, reset purchase state
                WaitProgress.Instance().DismissProgress();
                _isTryToPurchase = false;
                _activityStatus = ActivityStatusNone;
            }
        }
    }

    /**
     * Closes the progress dialog when the timer fires, giving a delayed close at the end of a
     * purchase.
     */
    private class DismissProgressTask extends TimerTask {

        @Override
        public void run() {
            WaitProgress.Instance().DismissProgress();
        }
    }

    /**
     * Opens GoogleIABProxyActivity with the sku, order number and payload as the "sku", "token"
     * and "playerId" extras. The background step only posts the start to the UI thread, and its
     * result of 1 is only logged.
     */
    private class GoogleActionTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The third value is the developerPayload passed from DoPurchase, though it is stored as
         * _playerId.
         */
        String _sku, _token, _playerId;
        private GoogleActionTask(String sku, String verifyToken, String playerId)
        {
            _sku = sku;
            _token = verifyToken;
            _playerId = playerId;
        }

        @Override
        protected void onPreExecute() {
            UjLog.LogInfo("GoogleActionTask onPreExecute]");
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            UjLog.LogInfo("GoogleActionTask doInBackground]");
            GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent it = new Intent(GetActivity(), GoogleIABProxyActivity.class);
                    it.putExtra("sku", _sku);
                    it.putExtra("token", _token);
                    it.putExtra("playerId", _playerId);
                    GetActivity().startActivity(it);
                }
            });
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            UjLog.LogInfo("GoogleActionTask onPostExecute]");
        }
    }

    /**
     * Handles the purchase flow result. The lock is released first whatever the outcome, a success
     * goes on to server verify, and any other result closes or delays closing the dialog and sends
     * a cancel or fail message with the response code.
     */
    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            _isTryToPurchase = false;

            if (result.isSuccess()) {
                doPurchaseVerify(purchase);
            } else {
                // A user cancel logs a checkout event, shows a warning and dismisses the progress
                // after 3000 ms.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    WaitProgress.Instance().SetWarningMessage(UjTools.GetStringResource("PurchaseCancel"));
                    WaitProgress.Instance().HideProgress();
                    WaitProgress.Instance().DelayDismissProgress(3000L);
                    Bundle bundle = new Bundle();
                    bundle.putString("fb_content_type", "product");
                    bundle.putString("fb_content_id", _logSku);
                    bundle.putInt("fb_num_items", 1);
                    bundle.putInt("fb_payment_info_available", 0);
                    bundle.putString("fb_currency", "TWD");
                    FacebookPlugin.Instance().LogEvent("fb_mobile_initiated_checkout", bundle);
                    SendMessage(GooglePlatform.GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, new String[]{"" + result.getResponse()});
                }
                else {
                    WaitProgress.Instance().DismissProgress();
                    // Response 7 also calls the already-owned callback when one is set. After
                    // that, the usual fail toast and message follow.
                    if (result.getResponse() == 7) {
                        if (null != Callback)
                            Callback.doEventItemAlreadyOwned();
                    }
                    UjLog.LogErr("[GoogleIAB]google purchase fail,result = " + result.toString(), true);
                    UjTools.SafeToast(UjTools.GetStringResource("PurchaseFail") + result.getResponse());
                    SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, new String[]{"" + result.getResponse()});
                }
            }
        }
    };

    /**
     * Handles one inventory batch: it stores details for the batch's skus, then sends the next
     * batch or, after the last one, queues every owned purchase and verifies the first. With 23
     * skus this runs three times, and only the third reply is checked for purchases.
     */
    IabHelper.QueryInventoryFinishedListener _receivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Cleared first so the next batch, or a new consumeItems call, is not blocked by the
            // query that just finished.
            _isWaitingInventory = false;
            if (result.isSuccess()) {
                //receive product detail list
                for (String sku : _tempSkuList)
                {
                    if (inventory.hasDetails(sku))
                    {
                        _skuDetailList.put(sku, inventory.getSkuDetails(sku));
                    }
                }
                if (_skuList.isEmpty())
                {
                    if (!inventory.getAllPurchases().isEmpty())
                    {
                        // The search flag is cleared before verify starts, so RecheckProductList
                        // may be called again while the found purchases are still being verified.
                        if (_isRequestRecheckProductList)
                            _isRequestRecheckProductList = false;
                        _purchaseList.addAll(inventory.getAllPurchases());
                        doPurchaseVerify(_purchaseList.remove(0));
                    }
                    else
                    {
                        WaitProgress.Instance().DismissProgress();
                        if (_isRequestRecheckProductList)
                            _isRequestRecheckProductList = false;
                    }
                }
                else
                {
                    //do next query
                    if (_skuList.size() > MaxConsumeNumber)
                    {
                        _tempSkuList.clear();
                        for (int i = 0; i < MaxConsumeNumber; ++i)
                        {
                            _tempSkuList.add(_skuList.remove(0));
                        }
                        _isWaitingInventory = true;
                        _helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
                    }
                    else
                    {
                        _tempSkuList.clear();
                        _tempSkuList.addAll(_skuList);
                        _skuList.clear();
                        _isWaitingInventory = true;
                        _helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
                    }
                }
            } else {
                // A failed batch ends the whole round, and any skus still in _skuList are not
                // queried. Only a search started by RecheckProductList also shows the failure
                // toast.
                WaitProgress.Instance().DismissProgress();
                if (_isRequestRecheckProductList)
                {
                    _isRequestRecheckProductList = false;
                    UjTools.SafeToast(UjTools.GetStringResource("LookingForUnfinishOrderFail"));
                }
                UjLog.LogErr("[GoogleIAB]check goods failed, info=" + result.toString(), true);
            }
        }
    };

    /**
     * Success and failure both remove the sku from the recheck map, free the wait slot and move to
     * the next queued purchase or DoRecheck. The only differences are the "1" or "0" in the
     * finished message and the error log.
     */
    IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                //remove item from recheck list
                if (_recheckPurchaseList.size() > 0 && _recheckPurchaseList.containsKey(purchase.getSku()))
                    _recheckPurchaseList.remove(purchase.getSku());
                _waitingVerifyPurchase = null;
                if (!_purchaseList.isEmpty()) {
                    doPurchaseVerify(_purchaseList.remove(0));
                } else {
                    DoRecheck();
                }
                // The finished message goes out after the next verify or recheck has already
                // started.
                SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, new String[]{"1"});
            } else {
                //remove item from recheck list
                if (_recheckPurchaseList.size() > 0 && _recheckPurchaseList.containsKey(purchase.getSku()))
                    _recheckPurchaseList.remove(purchase.getSku());
                _waitingVerifyPurchase = null;
                if (!_purchaseList.isEmpty()) {
                    doPurchaseVerify(_purchaseList.remove(0));
                } else {
                    DoRecheck();
                }
                SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, new String[]{"0"});
                UjLog.LogErr("[GoogleIAB]google consume order fail,result = " + result.toString(), true);
            }
        }
    };

    /**
     * Only logs the results of ConsumeAll, keyed by developer payload. Entries are paired by
     * index, and pairs with a null purchase or result are skipped.
     */
    IabHelper.OnConsumeMultiFinishedListener _consumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            JSONObject jo = new JSONObject();
            try {
                for (int i = 0; i < purchases.size(); ++i) {
                    Purchase p = purchases.get(i);
                    IabResult r = results.get(i);
                    if (p != null && r != null)
                        jo.put(p.getDeveloperPayload(), r.isFailure() ? "consume fail" : "consume success");
                }
                UjLog.LogErr("[GoogleIAB]consume all result:" + jo.toString(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Implemented by the host to react when a purchase fails with response 7.
     */
    public interface MessageProcess {
        void doEventItemAlreadyOwned();
    }

}
