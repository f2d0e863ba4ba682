/*
 * Wraps the AppsFlyer SDK as static calls. init stores a context, registers a conversion listener
 * that only logs what it receives, then starts tracking. Each trace method afterwards sends one
 * in-app event through trackEvent with that stored context. init must therefore run before any
 * trace method, or they pass a null context. Most methods send a fixed event name, while
 * traceEventById takes the name from the caller and tracePurchase builds a value map from string
 * arguments.
 */
package com.talbedex.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerAgent {
    
    /**
     * Set only by init and read through getApplicationContext by every trace method.
     */
    private static Context cxt = null;
    
    public static void init(Application application, Context context) {
        cxt = context;
        // None of the callbacks change state: success and failures are logged under one tag, and
        // app-open attribution data is dropped.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Conversion attributes are only logged at debug level and nothing is kept. An
                // organic install leaves some of them null.
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) { }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        // The listener is registered with init before startTracking, so conversion data can reach
        // it once tracking starts.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, context);
        AppsFlyerLib.getInstance().startTracking(application);
    }

    private static Context getApplicationContext() {
        return AppsFlyerAgent.cxt;
    }

    public static void OpenDebug() {
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    public static void CloseDebug()
    {
        AppsFlyerLib.getInstance().setDebugLog(false);
    }

    public static void traceEventById(String eventName)
    {
        // The caller's string is sent unchanged as the event name, with no event values.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, null);
    }
    
    public static void traceOpenApplication() {

        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_mobile_activate_app", null);
    }
    
    public static void traceLogin() {
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_login", null);
    }

    public static void traceCompleteRegist() {
        // An empty map, not null, is passed, so the event carries no values.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_complete_registration", eventValue);
    }

    public static void traceCompleteTutorial(){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_tutorial_completion", eventValue);
    }

    public static void traceLevelAchieved() {
        Map<String, Object> eventValue = new HashMap<String, Object>();

        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_level_achieved", eventValue);
    }

    /**
     * Arguments are read by position: revenue, currency, quantity, content id, price. For example
     * "100,USD,2,gem_pack,50" split by callSDKFun gives revenue 100, currency USD, quantity 2,
     * content id gem_pack and price 50. Fewer than five arguments throw
     * ArrayIndexOutOfBoundsException, and a non-integer revenue, quantity or price throws
     * NumberFormatException before anything is sent.
     */
    public static void tracePurchase(String... args) {
        int revenue = Integer.valueOf(args[0]);
        String currency = args[1];
        int quantity = Integer.valueOf(args[2]);
        String contentId = args[3];
        int price = Integer.valueOf(args[4]);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", currency);
        eventValue.put("af_quantity", quantity);
        eventValue.put("af_content_id", contentId);
        eventValue.put("af_price", price);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
    }

    public static void traceShare() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_share", eventValue);
    }

    public static void traceGetBonus() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Uses a custom event name rather than one with the af_ prefix.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "bonus_claimed", eventValue);
    }

    public static void traceUnlockAchievement() {
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_achievement_unlocked", null);
    }

    public static void traceSendFlower()
    {
        // Reported under the wishlist event name.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_add_to_wishlist", null);
    }

}
