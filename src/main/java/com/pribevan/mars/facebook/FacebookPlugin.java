/*
 * Wraps the Facebook SDK as a login platform and as an app-event logger. Building the single
 * instance initializes the SDK with the application context and registers one login callback.
 * Login opens Facebook's login with the public_profile permission. The callback then hands the
 * user id and token to LoginMgr, or shows a toast on cancel or error.
 */
package com.pribevan.mars.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.PlatformBase;

import java.util.Arrays;

/**
 * Facebook: its login (as platform FACEBOOK, or USERJOYBYFACEBOOK) and its app events. The login
 * screen's result comes back through OnActivityResult.
 */
public class FacebookPlugin extends PlatformBase {
    private static FacebookPlugin _instance = null;
    /**
     * The constructor ties this manager to LoginManager; the callbacks fire only for results the
     * host activity passes on through OnActivityResult.
     */
    private final CallbackManager _callbackManager = CallbackManager.Factory.create();

    public static FacebookPlugin Instance() {
        if (_instance == null)
            _instance = new FacebookPlugin();
        return _instance;
    }

    private FacebookPlugin() {
        FacebookSdk.sdkInitialize(MarsMain.Instance().GetContext().getApplicationContext());
        LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The login is sent under the platform id LoginMgr last recorded. The account info
                // is the user id and token joined by a comma; for example, user 42 with token abc
                // gives 42,abc.
                LoginMgr.Instance().RequestDispatcherSns(LoginMgr.Instance().get_lastPlatformID(),
                        loginResult.getAccessToken().getUserId() + "," + loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                UjTools.SafeToast(UjTools.GetStringResource("AuthCanceled"));
            }

            @Override
            public void onError(FacebookException error) {
                // The error is only logged locally (no report), and the toast shows the
                // RedisAuthError text followed by the SDK's message.
                UjLog.LogErr("[FacebookPlugin] login failed: " + error.getMessage());
                UjTools.SafeToast(UjTools.GetStringResource("RedisAuthError") + ":" + error.getMessage());
            }
        });
    }

    @Override
    public void Login(String[] args) {
        // args are not used; the outcome arrives later through the registered callback.
        LoginManager.getInstance().logInWithReadPermissions(MarsMain.Instance().GetActivity(), Arrays.asList("public_profile"));
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void LogEvent(String eventName, Bundle parameters) {
        // A new logger is created for each event.
        AppEventsLogger.newLogger(MarsMain.Instance().GetContext()).logEvent(eventName, parameters);
    }
}
