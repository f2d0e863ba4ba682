/*
 * Hosts OneStore's purchase and login screens: it starts the flow named by the launching intent's
 * request code, then receives the result in onActivityResult and hands approved data to the
 * plugin's purchase client before closing.
 */
package com.pribevan.ujonestoreinterface.OneStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

public class OneStoreProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras. PURCHASE_REQUEST_CODE starts a purchase,
        // LOGIN_REQUEST_CODE starts login, and any other code closes the activity at once.
        int requestCode = getIntent().getExtras().getInt("requestCode");
        String productId = getIntent().getExtras().getString("productID");
        String ujOrderId = getIntent().getExtras().getString("ujOrderID");
        switch (requestCode) {
            case UJOneStorePlugin.PURCHASE_REQUEST_CODE:
                UJOneStorePlugin.Instance().LaunchPurchaseFlow(this, productId, ujOrderId);
                break;
            case UJOneStorePlugin.LOGIN_REQUEST_CODE:
                UJOneStorePlugin.Instance().LaunchLoginFlow(this);
                break;
            default:
                finish();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UjLog.LogInfo("onActivityResult requestCode=" + requestCode);
        switch (requestCode) {
            case UJOneStorePlugin.PURCHASE_REQUEST_CODE:
                // Any non-OK purchase result is treated as a user cancel: progress is dismissed
                // after a delay of 3000, the try-to-purchase flag is cleared, and the cancel
                // message ID is sent through MarsMain's extended message channel.
                if (resultCode == Activity.RESULT_OK) {
                    UJOneStorePlugin.Instance().GetPurchaseClient().handlePurchaseData(data);
                } else {
                    UjLog.LogInfo("user canceled");
                    UJOneStorePlugin.Instance().DelayDismissProgress(3000);
                    UJOneStorePlugin.Instance().SetTryToPruchase(false);
                    MarsMain.Instance().SendExtendMessage("1", new String[]{OneStorePlatform.ONE_STORE_PLATFORM_CANCEL_PURCHASE_MSG});
                }

                break;
            case UJOneStorePlugin.LOGIN_REQUEST_CODE:
                // A non-OK login result is ignored apart from closing the activity.
                if (resultCode == Activity.RESULT_OK) {
                    UjLog.LogInfo("reply login data");
                    UJOneStorePlugin.Instance().GetPurchaseClient().handleLoginData(data);
                }
                break;
        }
        // Runs for every request code, so the activity closes after each result.
        finish();
    }
}
