/*
 * Exercises the static bridge methods of N1CSReceiver that Unity calls, on a fresh activity built
 * before each test, and the messages it sends back. Messages to Unity are checked as exact log
 * lines under the Unity tag, in the form gamemain.method(message). AppsFlyer calls are checked
 * through the appsflyer-data preferences the library writes. Permission flows are driven by
 * answering requests, dialogs and the settings screen the way the system would, with Unity's call
 * made from its own thread.
 */
package com.talbedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLibCore;
import com.appsflyer.AppsFlyerProperties;
import com.talbedex.yewang.n1.main.IActivityListener;
import com.talbedex.yewang.n1.main.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class N1CSReceiverTest {
    private N1CSReceiver activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(N1CSReceiver.class).setup().get();
    }

    static ViewGroup player(android.app.Activity activity) {
        // The first child of the content frame is the UnityPlayer, which holds the splash views;
        // LaunchTest uses this too.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Whole-line equality, unlike SdkTestBase.gameGot's prefix match.
     */
    private static boolean unityGot(String method, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.equals("gamemain." + method + "(" + message + ")"))
                return true;
        return false;
    }

    private static SharedPreferences appsFlyerData() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        // Waits up to 100 × 50 ms for prev_event_name to be written, idling the main looper each
        // pass. It returns the preferences either way, so a timeout shows up as the caller's
        // assertion failing.
        for (int i = 0; i < 100 && prefs.getString("prev_event_name", null) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return prefs;
    }

    /** Answers the pending permission request as the system's permission screen does. */
    private void answerPermissions(int... results) {
        // Reuses the pending request's permission names and code, so results must be given in the
        // same order and number.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Dispatching under the requestPermissions who-string routes the data to
        // onRequestPermissionsResult, as a real permission screen's answer would be.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, data);
    }

    @Test
    public void hideSplashRemovesBothViews() {
        // HideSplash posts its work to the main thread; the idle runs it.
        N1CSReceiver.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player(activity).getChildCount());
    }

    @Test
    public void toastsOnlyInDebug() {
        // Only the string "true" turns debug on, so after "yes" the toast is suppressed.
        N1CSReceiver.SetDebug("yes");
        N1CSReceiver.ShowToast("hidden");
        assertNull(ShadowToast.getLatestToast());
        N1CSReceiver.SetDebug("true");
        N1CSReceiver.ShowToast("shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonReachesUnity() {
        // A null params argument is sent as an empty string.
        N1CSReceiver.SendUnityByJson("onLogin", null);
        N1CSReceiver.GetSDKInitStatus();
        assertTrue(unityGot("CalledFromAndroid", "{\"methodName\":\"onLogin\",\"params\":\"\"}"));
        // In this test the init status is sent as bSdkInit -1, nested as an escaped JSON string
        // inside params.
        assertTrue(unityGot("CalledFromAndroid", "{\"methodName\":\"onGetSDKInitStatus\",\"params\":\"{\\\"bSdkInit\\\":-1}\"}"));
    }

    @Test
    public void metaDataComesFromTheManifest() {
        assertEquals(activity.getString(R.string.facebook_app_id), N1CSReceiver.GetMetaData("com.facebook.sdk.ApplicationId"));
        // An absent meta-data key gives null.
        assertNull(N1CSReceiver.GetMetaData("missing"));
    }

    @Test
    public void tracesReachAppsFlyer() throws Exception {
        N1CSReceiver.TraceEventById("level_10");
        assertEquals("level_10", appsFlyerData().getString("prev_event_name", null));

        // Cleared so the next appsFlyerData() call waits for the purchase event rather than seeing
        // level_10.
        appsFlyerData().edit().clear().commit();
        // Arguments arrive as one comma-separated string. The test expects gem_pack as the content
        // id and 100 as the revenue.
        N1CSReceiver.callSDKFun("appsflyer", "tracePurchase", "100,USD,1,gem_pack,100");
        SharedPreferences prefs = appsFlyerData();
        assertEquals("af_purchase", prefs.getString("prev_event_name", null));
        String values = prefs.getString("prev_event_value", "");
        assertTrue(values, values.contains("\"af_content_id\":\"gem_pack\"") && values.contains("\"af_revenue\":100"));

        N1CSReceiver.callSDKFun("appsflyer", "OpenDebug");
        assertTrue(AppsFlyerProperties.getInstance().getBoolean("shouldLog", false));
        // An unknown SDK name or method must not throw; nothing else is asserted for these two
        // calls.
        N1CSReceiver.callSDKFun("nosuchsdk", "OpenDebug");
        N1CSReceiver.callSDKFun("appsflyer", "noSuchMethod", "1");
    }

    @Test
    public void organicConversionDataIsLogged() throws Exception {
        AppsFlyerConversionListener listener = null;
        // Finds the static conversion listener field by its type. If several match, the last one
        // found wins; if none match, listener stays null and the call below throws.
        for (Field field : AppsFlyerLibCore.class.getDeclaredFields())
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                listener = (AppsFlyerConversionListener) field.get(null);
            }
        Map<String, Object> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        // A null attribute value must be logged as the text null.
        organic.put("campaign", null);
        listener.onConversionDataSuccess(organic);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LOG_TAG"))
            logged |= item.msg.equals("attribute: campaign = null");
        assertTrue(logged);
    }

    @Test
    public void storagePermissionFlow() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Unity calls from its own thread.
        Thread unity = new Thread(() -> N1CSReceiver.CheckPermissionByString(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
        // Unity calls from its own thread, so the call runs and completes there. The dialog it
        // posts shows only after the main looper idles.
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(N1CSReceiver.mess1, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are requested together in one request.
        assertEquals(2, request.requestedPermissions.length);

        // Denied for good: the settings dialog, then settings opened for a result.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // Both denied, with no rationale to show, is treated as denied for good, so the settings
        // dialog appears.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(N1CSReceiver.tipMess, shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Peek leaves the intent queued; only its request code is needed to answer it.
        ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.intent.getDataString());

        // Back from settings, it asks again; granted now, Unity hears of it.
        shadowOf(activity).callOnActivityResult(opened.requestCode, 0, null);
        // Returning from settings triggers a fresh request object, not the first one again.
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != request);
        // Unity is told only once the permissions are granted, not when the request is made.
        assertFalse(unityGot("CalledFromAndroidTwo", "onRequestPermissionsResult"));
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(unityGot("CalledFromAndroidTwo", "onRequestPermissionsResult"));
    }

    @Test
    public void grantedPermissionsTellUnityAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        N1CSReceiver.CheckPermissionByString(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With both permissions already granted, no dialog appears, and Unity is told
        // synchronously, without idling.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(unityGot("CalledFromAndroidTwo", "onRequestPermissionsResult"));
    }

    @Test
    public void clipboardTextIsCopied() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty or non-text clip both give an empty string; only plain text is returned.
        assertEquals("", activity.systemCopyBuffer());
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/external/images/1")));
        assertEquals("", activity.systemCopyBuffer());
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "gift-code"));
        assertEquals("gift-code", activity.systemCopyBuffer());
    }

    @Test
    public void activityListenersGetResults() {
        final List<Integer> got = new ArrayList<>();
        IActivityListener kept = (requestCode, resultCode, data) -> got.add(requestCode);
        // Records negated codes, so any call to this removed listener would show up as a negative
        // entry.
        IActivityListener removed = (requestCode, resultCode, data) -> got.add(-requestCode);
        activity.addActivityListener(kept);
        activity.addActivityListener(removed);
        activity.removeActivityListener(removed);
        Intent intent = new Intent("pick");
        activity.startActivityForResult(intent, 7);
        // Only the kept listener runs, so exactly one entry, 7, is recorded.
        shadowOf(activity).receiveResult(intent, 1, null);
        assertEquals(1, got.size());
        assertEquals(7, (int) got.get(0));
    }
}
