/*
 * Stand-in for OneStore's purchase screen: it answers at once with what OneStoreStandIn says the
 * user did (by default, not bought) and closes.
 */
package onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class StorePurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent paid = OneStoreStandIn.Running.Answer(getIntent().getStringExtra("productId"), getIntent().getStringExtra("developerPayload"));
            setResult(paid != null ? RESULT_OK : RESULT_CANCELED, paid);
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
