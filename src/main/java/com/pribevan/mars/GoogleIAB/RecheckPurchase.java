/*
 * Counts failed verifications of one purchase. Each RecordVerifyFail raises the count. Once the
 * count reaches three, the player id and the purchase's order id, sku and payload are logged as an
 * error with the reason, and from then on CanTryAgain stays false.
 */
package com.pribevan.mars.GoogleIAB;

import com.pribevan.mars.GoogleIAB.util.Purchase;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;

/**
 * Counts the failed verifications of one purchase and reports it to the server once its tries are
 * used up.
 */
public class RecheckPurchase {
    /**
     * With 3 tries, CanTryAgain is true after 0, 1 or 2 failures and false from the third on.
     */
    private static final int MaxTryCount = 3;
    private final Purchase _purchase;
    private int _tryCount = 0;

    public RecheckPurchase(Purchase purchase) {
        _purchase = purchase;
    }

    public Purchase GetPurchase() {
        return _purchase;
    }

    public void RecordVerifyFail(String reason) {
        _tryCount++;
        if (!CanTryAgain())
            UjLog.LogErr("[GoogleIAB]playerID=" + LoginMgr.Instance().GetPlayerID() + " google orderID=" + _purchase.getOrderId()
                    + " sku=" + _purchase.getSku() + " payload=" + _purchase.getDeveloperPayload() + ",try to verify fail: " + reason, true);
    }

    public boolean CanTryAgain() {
        return _tryCount < MaxTryCount;
    }
}
