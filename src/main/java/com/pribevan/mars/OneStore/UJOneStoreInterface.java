/*
 * Sends the OneStore commands to the Mars server as command ids with string args on the Mars
 * agent. The single instance is created on the first Instance call and holds no state, so each
 * request only forwards its arguments. Replies arrive later through the static Callback.
 */
package com.pribevan.mars.OneStore;

import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;

/**
 * OneStore's commands to the Mars server; the replies come to Callback.
 */
public class UJOneStoreInterface {
    /**
     * One public slot shared by all callers: assigning it replaces the previous receiver. It is
     * null until set.
     */
    public static MessageProcess Callback = null;
    private static UJOneStoreInterface _instance = null;

    public static UJOneStoreInterface Instance() {
        if (_instance == null)
            _instance = new UJOneStoreInterface();
        return _instance;
    }

    public void RequestCreateOrder(String productID, String characterID, String sessionID, String characterNickname, String uuid) {
        // The array's order is the order sent: product, character, session, nickname, uuid.
        Send(NetworkDefine.CMD_ONESTORE_CREATE_ORDER, new String[]{productID, characterID, sessionID, characterNickname, uuid});
    }

    /**
     * The signature goes before the purchase data.
     */
    public void RequestVerifyOrder(String signature, String purchaseData) {
        Send(NetworkDefine.CMD_ONESTORE_VERIFY_ORDER, new String[]{signature, purchaseData});
    }

    public void RequestUJOrderList(String characterID, String sessionID, String characterNickname) {
        Send(NetworkDefine.CMD_ONESTORE_ORDER_LIST, new String[]{characterID, sessionID, characterNickname});
    }

    public void RequestAllProductID() {
        // Sent with an empty args array, not null.
        Send(NetworkDefine.CMD_ONESTORE_PRODUCT_IDS, new String[0]);
    }

    private void Send(int cmd, String[] args) {
        NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, cmd, args);
    }

    /**
     * Each of the four requests has a succeeded and a failed method.
     */
    public interface MessageProcess {
        /** Args: product id, UJ order id. */
        void doOneStoreEventCreateOrderSucceeded(String[] args);

        void doOneStoreEventCreateOrderFailed(String[] args);

        /** Args: the count of the character's orders delivered. */
        void doOneStoreEventVerifyOrderSucceeded(String[] args);

        /** Args: the reason. */
        void doOneStoreEventVerifyOrderFailed(String[] args);

        /** Args: the count of the character's orders delivered. */
        void doOneStoreEventRequestUJOrderListSucceeded(String[] args);

        void doOneStoreEventRequestUJOrderListFailed(String[] args);

        /** Args: the product ids. */
        void doOneStoreEventRequestAllProductIDSucceeded(String[] args);

        void doOneStoreEventRequestAllProductIDFailed(String[] args);
    }
}
