/*
 * Runs one in-app purchase flow through the purchase plugin singleton and finishes, using the
 * plugin's shared activity status so that only one flow runs at a time. onCreate claims the status
 * and checks for a main activity and a network. It then installs a callback that closes the proxy
 * when the item is already owned, and launches the flow with the sku, token and playerId extras.
 * The purchase screen's answer comes back through onActivityResult, which hands it to the plugin
 * and finishes. onDestroy gives the status back and, if the proxy was torn down before a result,
 * reports a cancellation and asks the plugin to recheck products.
 */
package com.pribevan.mars.GoogleIAB;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.net.NetMgr;

/**
 * Proxy activity that runs one purchase flow and then finishes. ActivityStatusRunning marks a flow
 * as running.
 */
public class GoogleIABProxyActivity extends Activity {
	/**
	 * Cleared only when another flow already held the Running status, so this instance does not
	 * reset a status it never claimed.
	 */
	private Boolean _resetStatus = true;
	/**
	 * Set before every finish this class calls; if it is still false in onDestroy, the activity
	 * ended some other way and onDestroy reports a cancellation.
	 */
	private Boolean _finished = false;
 	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A second proxy started while a flow runs finishes at once and leaves the shared status
        // untouched.
        if(GoogleIABPlugin.Instance().GetActivityStatus() == GoogleIABPlugin.ActivityStatusRunning)
        {
        	_finished = true;
        	_resetStatus = false;
			finish();

        	return;
        }
        GoogleIABPlugin.Instance().SetActivityStatus(GoogleIABPlugin.ActivityStatusRunning);
        
        // Status is already Running here, but _resetStatus stays true, so onDestroy puts it back
        // to None.
        if(MarsMain.Instance().GetActivity() == null || NetMgr.Instance().NetworkDetect() == false)
        {
        	_finished = true;
    		finish();
        	return;
        }
        
        // The callback is cleared again in onStop.
        GoogleIABPlugin.Callback = new GoogleIABPlugin.MessageProcess()
        {
        	@Override
        	public void doEventItemAlreadyOwned()
        	{
    			_finished = true;
            	finish();
        	}
        };
        
        try
        {
	    	// With no extras, bundle is null and getString throws a NullPointerException, which
	    	// the catch below handles like any other launch failure.
	    	Bundle bundle = getIntent().getExtras();
			String sku = bundle.getString("sku");
	    	String token = bundle.getString("token");
	    	String playerId = bundle.getString("playerId");

	    	UjLog.LogInfo("GoogleIABProxyActivity:launchPurchaseFlow sku="+sku+" token="+token+", player="+playerId);
	    	GoogleIABPlugin.Instance().launchPurchaseFlow(this, sku, token, playerId);
        }
        catch(Exception e)
        {
        	UjLog.LogWarn("GoogleIABProxyActivity: "+e.getMessage());

			// Reports the failed launch as a cancelled result, using the same request code 10001
			// that onDestroy uses.
			GoogleIABPlugin.Instance().handleActivityResult(10001, Activity.RESULT_CANCELED, null);

			_finished = true;
        	finish();
        }
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
		GoogleIABPlugin.Callback = null;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		if(_resetStatus)
			GoogleIABPlugin.Instance().SetActivityStatus(GoogleIABPlugin.ActivityStatusNone);

		if(!_finished) {
			UjLog.LogWarn("finish Google IAB when activity is destroyed");
			GoogleIABPlugin.Instance().handleActivityResult(10001, Activity.RESULT_CANCELED, null);
			GoogleIABPlugin.Instance().RecheckProductList();
		}
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	UjLog.LogInfo("GoogleIABProxyActivity:onActivityResult requestCode="+requestCode+" resultCode="+resultCode+ " "+ (data == null?"data=null":"") );

    	
    	// Results the plugin does not claim go to the base class; the proxy finishes either way.
    	if(GoogleIABPlugin.Instance().handleActivityResult(requestCode, resultCode, data) == false)
        {
    		super.onActivityResult(requestCode, resultCode, data);
        }
		_finished = true;
     	finish();
    }
}
