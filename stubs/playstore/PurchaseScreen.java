/*
 * Stand-in for the Play Store's purchase screen: it answers at once with what
 * BillingServiceStandIn says the user did (by default, not bought) and closes.
 */
package playstore;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;

public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            android.content.Intent answer = BillingServiceStandIn.Running.Answer(getIntent().getStringExtra("sku"), getIntent().getStringExtra("developerPayload"));
            setResult(answer.getIntExtra("RESPONSE_CODE", 1) == BillingServiceStandIn.OK ? RESULT_OK : RESULT_CANCELED, answer);
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
