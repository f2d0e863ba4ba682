/*
 * Tracks verification retries for one OneStore purchase: each recorded failure counts toward a
 * limit of three, CanTryAgain reports whether tries remain, and reaching the limit logs the
 * player, order and product IDs as an error.
 */
package com.pribevan.ujonestoreinterface.OneStore;

import com.onestore.iap.api.PurchaseData;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.ArrayList;
import java.util.List;

public class RecheckOneStorePurchase {
    private PurchaseData _purchaseData = null;
    private List<String> _failHistory = new ArrayList<String>();
    private int _tryCount = 0;

    public RecheckOneStorePurchase(PurchaseData purchaseData) {
        _purchaseData = purchaseData;
        _failHistory.clear();
    }

    public PurchaseData GetPurchaseData() {
        return _purchaseData;
    }

    public void RecordVerifyFail(String errMsg) {
        _failHistory.add(errMsg);
        // For example, the third failure raises _tryCount to 3, logs, and makes CanTryAgain false;
        // a fourth call logs again.
        _tryCount++;
        // Reported once the tries are used up, when CanTryAgain turns false.
        if (_tryCount >= 3) {
            SendLogToServer();
        }
    }

    public boolean CanTryAgain() {
        return _tryCount < 3;
    }

    //one store 發現失敗次數超過後，要回報記錄
    private void SendLogToServer() {
        if (_purchaseData == null)
            return;

        UjLog.LogErr("[OneStoreIAP]playerID=" + LoginMgr.Instance().GetPlayerID() + " one store orderID=" + _purchaseData.getOrderId() + " product id=" + _purchaseData.getProductId()
                + ",try to verify fail.", true);
    }
}
