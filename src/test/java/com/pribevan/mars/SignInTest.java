/*
 * Drives the SDK's login panel through Google and Facebook sign-in against the running server,
 * answering each provider's screen by hand and checking login state, frames, toasts and the
 * messages sent to the game. A test enables platforms by id and opens the panel. Google flows then
 * build GoogleLoginProxyActivity from the intent the panel started and answer its sign-in request
 * with an account JSON or a status code. Facebook flows answer the started FacebookActivity with a
 * token built by FacebookLoginAnswer. Results from the server arrive off the main thread, so login
 * success is awaited with waitFor.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.FacebookLoginAnswer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pribevan.mars.GooglePlay.GoogleLoginProxyActivity;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.facebook.FacebookPlugin;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends SdkTestBase {
    /**
     * Epoch seconds one hour after the class loads, so accounts built with it stay unexpired
     * during the run. The failure test passes 1000 instead and expects the login to fail.
     */
    private static final long HOUR_AHEAD = System.currentTimeMillis() / 1000 + 3600;

    /**
     * Ids add up across calls within a test, since the list is only cleared in setup. A call with
     * no ids reuses those already added, as the Facebook test's last openPanel() does.
     */
    private void openPanel(Integer... platforms) {
        for (Integer platform : platforms)
            MarsDefines.GetEnabledPlatformList().add(platform);
        MarsPlatform.OpenLoginAccountPanel();
        idle();
    }

    /**
     * Needs at least one item laid out at position 0. Otherwise findViewHolderForAdapterPosition
     * returns null and the click throws.
     */
    private static void clickFirstListedPlatform() {
        ((RecyclerView) view("list_menu")).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /** The proxy the panel started, running: it shows "Authing" and opens Google's sign-in. */
    private GoogleLoginProxyActivity googleSignInScreen() {
        // Takes the intent from the game activity's started-activity queue, so it must be the next
        // one started there.
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        assertEquals("Login", proxy.getStringExtra("action"));
        // The proxy is built from that exact intent so its onCreate sees the action extra.
        GoogleLoginProxyActivity screen = Robolectric.buildActivity(GoogleLoginProxyActivity.class, proxy).setup().get();
        // The latest dialog must be the proxy's progress dialog showing the Authing string.
        assertEquals(str("Authing"), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        return screen;
    }

    /** Google's sign-in answers: the account (JSON) on success, else the status code. */
    private static void answer(GoogleLoginProxyActivity screen, String accountJson, int status) throws Exception {
        // The sign-in request the proxy started for a result, answered below with the same intent.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        Intent data = new Intent();
        // The account extra is added only when JSON is given. The result code follows the same
        // choice: RESULT_OK with an account, RESULT_CANCELED without.
        if (accountJson != null)
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(accountJson));
        data.putExtra("googleSignInStatus", new Status(status));
        shadowOf(screen).receiveResult(signIn.intent, accountJson != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    private static String account(String id, long expirationTime) {
        return "{\"id\":\"" + id + "\",\"displayName\":\"Player " + id + "\",\"email\":\"" + id + "@mail.test\","
                + "\"expirationTime\":" + expirationTime + ",\"obfuscatedIdentifier\":\"x" + id + "\",\"grantedScopes\":[\"profile\"]}";
    }

    @Test
    public void googleAccountLogsInAtTheServer() throws Exception {
        openPanel(3, 9);
        click("btnQuickLogin");
        GoogleLoginProxyActivity screen = googleSignInScreen();
        answer(screen, account("g-1001", HOUR_AHEAD), GoogleSignInStatusCodes.SUCCESS);
        // The proxy finishes itself once it has the answer.
        assertTrue(screen.isFinishing());
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
        idle();
        assertEquals(MarsDefines.Platform.GOOGLE, LoginMgr.Instance().GetLastLoginPlatformType());
        // After success, no frame remains open and the panel dialog is hidden.
        assertTrue(framesClosed());
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_LOGIN_SUCCESS_MSG));
    }

    @Test
    public void googleSignInFailuresTellTheGame() throws Exception {
        openPanel(3);
        click("btnQuickLogin");
        answer(googleSignInScreen(), null, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        assertEquals(str("AuthCanceled"), lastToast());
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_LOGIN_CANCEL_MSG));

        click("btnQuickLogin");
        // With SIGN_IN_CURRENTLY_IN_PROGRESS, the proxy starts another sign-in screen, which the
        // next line picks up.
        answer(googleSignInScreen(), null, GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS);
        GoogleLoginProxyActivity again = googleSignInScreen();

        // An account with expirationTime 1000 produces an alert whose message joins the middle
        // string with the status code, plus the fail message to the game.
        answer(again, account("g-1002", 1000), GoogleSignInStatusCodes.SUCCESS);
        confirmAlert(str("CommunityCertification_MiddleString") + GoogleSignInStatusCodes.SUCCESS);
        assertTrue(again.isFinishing());
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_LOGIN_FAIL_MSG));
        // Clears the logs so the next fail check can only match the third attempt's message, not
        // the second's.
        ShadowLog.clear();

        click("btnQuickLogin");
        GoogleLoginProxyActivity failed = googleSignInScreen();
        answer(failed, null, GoogleSignInStatusCodes.SIGN_IN_FAILED);
        assertTrue(failed.isFinishing());
        // Signing out shows Google's own dialog too: this device has no Play services.
        confirmAlert(str("CommunityCertification_MiddleString") + GoogleSignInStatusCodes.SIGN_IN_FAILED);
        assertTrue(gameGot("2", GooglePlatform.GOOGLE_LOGIN_FAIL_MSG));
        // After a plain failure, the login state is back to NOT_LOGIN.
        assertEquals(LoginMgr.LoginState.NOT_LOGIN, LoginMgr.Instance().GetLoginState());
    }

    @Test
    public void logoutAndRevokeRunAndFinish() throws Exception {
        // Both actions finish the proxy during setup, then it is torn down fully before the next
        // action runs.
        for (String action : new String[]{"Logout", "RevokeAccess"}) {
            Intent intent = new Intent(activity, GoogleLoginProxyActivity.class).putExtra("action", action);
            ActivityController<GoogleLoginProxyActivity> proxy = Robolectric.buildActivity(GoogleLoginProxyActivity.class, intent).setup();
            assertTrue(proxy.get().isFinishing());
            proxy.pause().stop().destroy();
        }
        idle();
        // The revoke message is not sent yet; it arrives only after the dialog below is cancelled.
        assertFalse(gameGot("2", GooglePlatform.GOOGLE_REVOKE_ACCESS_MSG));
        // This device has no Google Play services: closing Google's dialog that says so ends the
        // revoke's task.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> gameGot("2", GooglePlatform.GOOGLE_REVOKE_ACCESS_MSG));
    }

    @Test
    public void facebookTokenLogsInAtTheServer() throws Exception {
        // Runs once with the flag off and once with it on. Clearing the login info first makes the
        // second run start logged out.
        for (boolean pribevan : new boolean[]{false, true}) {
            LoginMgr.Instance().ClearMarsInfoForLogin();
            MarsDefine.USE_PRIBEVAN_FACEBOOK = pribevan;
            openPanel(1);
            clickFirstListedPlatform();
            ShadowActivity.IntentForResult loginScreen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(FacebookActivity.class.getName(), loginScreen.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(loginScreen.intent, Activity.RESULT_OK, FacebookLoginAnswer.Token(loginScreen.intent, "fb-77", "token-77"));
            waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
            // The recorded platform type follows the flag: USERJOYBYFACEBOOK when it is set,
            // FACEBOOK otherwise.
            assertEquals(pribevan ? MarsDefines.Platform.USERJOYBYFACEBOOK : MarsDefines.Platform.FACEBOOK, LoginMgr.Instance().GetLastLoginPlatformType());
        }

        LoginMgr.Instance().ClearMarsInfoForLogin();
        // No new ids, so the panel lists platform 1, added twice by the loop above.
        openPanel();
        clickFirstListedPlatform();
        ShadowActivity.IntentForResult loginScreen = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data shows the AuthCanceled toast and leaves the panel on
        // FRAME_MAIN, not logged in.
        shadowOf(activity).receiveResult(loginScreen.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(str("AuthCanceled"), lastToast());
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
        assertEquals(LoginMgr.LoginState.NOT_LOGIN, LoginMgr.Instance().GetLoginState());
    }

    @Test
    public void appEventsAreRecordedByFacebook() {
        // Debug mode plus APP_EVENTS logging makes the Facebook SDK log events, and ShadowLog
        // captures the lines.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Bundle checkout = new Bundle();
        checkout.putString("fb_content_id", "gem_pack");
        FacebookPlugin.Instance().LogEvent("fb_mobile_initiated_checkout", checkout);
        boolean recorded = false;
        // Scans every tag for one line holding both the event name and the content id.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            recorded |= item.msg.contains("fb_mobile_initiated_checkout") && item.msg.contains("gem_pack");
        assertTrue(recorded);
    }
}
