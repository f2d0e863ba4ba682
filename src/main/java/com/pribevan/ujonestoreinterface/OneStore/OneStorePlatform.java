/*
 * Routes OneStore in-app purchase messages to a listener supplied by the host. The constructor
 * builds a table from message ID strings to its own public handler methods by reflection and
 * installs a hook on ExtendedPlatform.OneStorePassMessage; messages passed through that hook reach
 * DoMessageProcess, which invokes the matching handler on the singleton. Each handler forwards to
 * the static Callback, or logs an error when none is set. Outgoing requests go straight to
 * UJOneStorePlugin's singleton.
 */
package com.pribevan.ujonestoreinterface.OneStore;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.ExtendedPlatform;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OneStorePlatform {
    /**
     * Message IDs used as keys of _msgProcesses; an incoming ID must equal one of these strings
     * exactly to be dispatched.
     */
    public static String ONE_STORE_PLATFORM_INIT_FINISHED_MSG = "1";//IAP初始化完成訊息
    public static String ONE_STORE_PLATFORM_CANCEL_PURCHASE_MSG = "2";//IAP user 主動取消購買
    public static String ONE_STORE_PLATFORM_PURCHASE_FAILED_MSG = "3";//IAP 購買失敗
    public static String ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST = "4";//送出uj order list結果
    public static String ONE_STORE_PLATFORM_VERIFY_FAILED_MSG = "5";//IAB 工單驗證失敗


    /**
     * onestore purchase callback
     */
    public static OneStorePlatform.MessageProcess Callback;
    private static OneStorePlatform _instance = null;

    /**
     * The first call runs the constructor, which installs the ExtendedPlatform hook, so incoming
     * messages are routed once this has been called.
     */
    public static OneStorePlatform Instance() {
        if (_instance == null)
            _instance = new OneStorePlatform();
        return _instance;
    }

    /**
     * Maps a message ID to its handler method; filled in the constructor and read by
     * DoMessageProcess.
     */
    private Map<String, Method> _msgProcesses = Collections.synchronizedMap(new HashMap<String, Method>());

    public OneStorePlatform() {
        try {
            // getMethod finds only public methods taking exactly one String[]; renaming a handler
            // or changing its signature throws NoSuchMethodException, which skips every
            // registration after it.
            _msgProcesses.put(ONE_STORE_PLATFORM_INIT_FINISHED_MSG, this.getClass().getMethod("MsgProcessInitFinished", new Class[]{String[].class}));
            _msgProcesses.put(ONE_STORE_PLATFORM_CANCEL_PURCHASE_MSG, this.getClass().getMethod("MsgProcessCancelPurchase", new Class[]{String[].class}));
            _msgProcesses.put(ONE_STORE_PLATFORM_PURCHASE_FAILED_MSG, this.getClass().getMethod("MsgProcessPurchaseFailed", new Class[]{String[].class}));
            _msgProcesses.put(ONE_STORE_PLATFORM_SEND_UJ_ORDER_LIST, this.getClass().getMethod("MsgProcessSendUJOrderList", new Class[]{String[].class}));
            _msgProcesses.put(ONE_STORE_PLATFORM_VERIFY_FAILED_MSG, this.getClass().getMethod("MsgProcessVerifyFailed", new Class[]{String[].class}));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Each construction replaces the hook, pointing it at this object's DoMessageProcess.
        ExtendedPlatform.OneStorePassMessage = new ExtendedPlatform.PassMessage() {
            @Override
            public void DoPass(String outHandlerID, String[] msg) {
                DoMessageProcess(outHandlerID, msg);
            }
        };
    }

    /**
     * Wraps msg in a one-element Object[] so reflection passes the array as the single argument
     * instead of spreading it, and runs the handler on Instance(). An ID with no entry makes get
     * return null; that exception, like any a handler throws, is caught and printed.
     */
    public void DoMessageProcess(String msgID, String[] msg) {
        try {
            Object[] methodArgs = {msg};
            _msgProcesses.get(msgID).invoke(Instance(), methodArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MsgProcessInitFinished(String[] msg) {
        // msg[0] must be a decimal integer: "1" reports success and any other number failure, e.g.
        // {"0"} calls doEventInitFailed. A non-numeric value throws before any callback runs.
        if (Integer.parseInt(msg[0]) == 1) {
            if (Callback == null)
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventInitSucceeded");
            else
                Callback.doEventInitSucceeded(msg);

        } else {
            if (Callback == null)
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventInitFailed");
            else
                Callback.doEventInitFailed(msg);
        }
    }

    public void MsgProcessCancelPurchase(String[] msg) {
        if (Callback == null)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventUserCanceled");
        else
            Callback.doEventUserCanceled(msg);
    }

    public void MsgProcessPurchaseFailed(String[] msg) {
        if (Callback == null)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventPurchaseFailed");
        else
            Callback.doEventPurchaseFailed(msg);

    }

    public void MsgProcessSendUJOrderList(String[] msg) {
        // Only a positive first value reaches doEventRequestGold; "0" or a negative value does
        // nothing and logs nothing.
        if (Integer.parseInt(msg[0]) > 0) {
            if (Callback == null)
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventRequestGold");
            else
                Callback.doEventRequestGold(msg);
        }
    }

    public void MsgProcessVerifyFailed(String[] msg) {
        if (Callback == null)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for OneStorePlatform.Callback doEventVerifyFail");
        else
            Callback.doEventVerifyFail(msg);
    }


    /**
     * Implemented by the host and assigned to Callback; every method receives the message array as
     * it arrived.
     */
    public interface MessageProcess {
        //One store
        void doEventRequestGold(String[] results);

        void doEventPurchaseFailed(String[] results);

        void doEventInitFailed(String[] results);

        void doEventInitSucceeded(String[] results);

        void doEventUserCanceled(String[] results);

        void doEventVerifyFail(String[] results);

    }

    public void InitOneStoreIAP(String oneStorePublicKey) {
        UJOneStorePlugin.Instance().InitOneStoreIAP(oneStorePublicKey);
    }

    /**
     * Passes all five arguments unchanged to UJOneStorePlugin.RequestUJOrder.
     */
    public void DoPurchase(String productID, String price, String currency, String priceAmountMicros, String uj_order_id) {
        UJOneStorePlugin.Instance().RequestUJOrder(productID, price, currency, priceAmountMicros, uj_order_id);
    }


    public void RequestUJOrderList(String ujplayerid, String cityid, String roleid) {
        UJOneStorePlugin.Instance().RequestUJOrderList(ujplayerid, cityid, roleid);
    }
}
