/*
 * Stand-in for OneStore's login screen: the user signs in to the store, and it closes.
 */
package onestore;

import android.app.Activity;
import android.os.Bundle;

public class StoreLoginScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneStoreStandIn.Running.SignIn();
        setResult(RESULT_OK);
        finish();
    }
}
