/*
 * Keeps one lazily created GooglePlatform that records two separate sets of Google account details
 * and names the string ids of Google's messages to the game. Login starts GoogleLoginProxyActivity
 * from MarsMain's activity with the extra "action" set to "Login". The account fields are filled
 * only through their setters. Each setter overwrites one field and touches no other.
 * GoogleBillingTest waits on several of these message ids, for example INIT_FINISHED ("10")
 * followed by "1" or "0".
 */
package com.pribevan.mars.platform;

import android.content.Intent;

import com.pribevan.mars.GooglePlay.GoogleLoginProxyActivity;
import com.pribevan.mars.core.MarsMain;

/**
 * Google: the signed-in account, and the ids of Google's messages to the game (handler "2").
 */
public class GooglePlatform extends PlatformBase {
    /**
     * Ids "1" to "4" are for sign-in results and revoked access.
     */
    public static final String GOOGLE_LOGIN_SUCCESS_MSG = "1";
    public static final String GOOGLE_LOGIN_FAIL_MSG = "2";
    public static final String GOOGLE_LOGIN_CANCEL_MSG = "3";
    public static final String GOOGLE_REVOKE_ACCESS_MSG = "4";
    /**
     * Ids from "10" up are for platform start-up and purchase outcomes. The ids are compared as
     * strings, so "10" is not the same as 10.
     */
    public static final String GOOGLE_PLATFORM_INIT_FINISHED_MSG = "10";
    public static final String GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG = "11";
    public static final String GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH = "12";
    public static final String GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG = "13";
    public static final String GOOGLE_PLATFORM_PURCHASE_FAIL_MSG = "14";
    public static final String GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG = "15";

    /**
     * Made on the first Instance call and shared from then on.
     */
    private static GooglePlatform _instance = null;
    /**
     * Every account field starts as "" rather than null, so reading one before sign-in gives an
     * empty string.
     */
    private String _googleAccountDisplayName = "";
    private String _googleAccountEmail = "";
    private String _googleAccountUID = "";
    private String _googleAccountPhotoUri = "";
    private String _googleAccountType = "";
    /**
     * A second, separate set of account fields. Setting a _sys field leaves its _googleAccount
     * counterpart unchanged, and the reverse is also true.
     */
    private String _sysGoogleAccountDisplayName = "";
    private String _sysGoogleAccountEmail = "";
    private String _sysGoogleAccountUID = "";
    private String _sysGoogleAccountPhotoUri = "";
    private String _sysGoogleAccountType = "";

    public static GooglePlatform Instance() {
        if (_instance == null)
            _instance = new GooglePlatform();
        return _instance;
    }

    /**
     * Opens Google's sign-in; its account logs in at the Mars server.
     */
    @Override
    public void Login(String[] args) {
        // The intent needs MarsMain's current activity as its context. The proxy activity reads
        // the extra "action" to learn what to do.
        Intent intent = new Intent(MarsMain.Instance().GetActivity(), GoogleLoginProxyActivity.class);
        intent.putExtra("action", "Login");
        MarsMain.Instance().GetActivity().startActivity(intent);
    }

    public void SetGoogleAccountDisplayName(String name) {
        _googleAccountDisplayName = name;
    }

    public void SetGoogleAccountEmail(String email) {
        _googleAccountEmail = email;
    }

    public void SetGoogleAccountUID(String uid) {
        _googleAccountUID = uid;
    }

    public void SetGoogleAccountPhotoUri(String uri) {
        _googleAccountPhotoUri = uri;
    }

    public void SetGoogleAccountType(String type) {
        _googleAccountType = type;
    }

    public void SetSysGoogleAccountDisplayName(String name) {
        _sysGoogleAccountDisplayName = name;
    }

    public void SetSysGoogleAccountEmail(String email) {
        _sysGoogleAccountEmail = email;
    }

    public void SetSysGoogleAccountUID(String uid) {
        _sysGoogleAccountUID = uid;
    }

    public void SetSysGoogleAccountPhotoUri(String uri) {
        _sysGoogleAccountPhotoUri = uri;
    }

    public void SetSysGoogleAccountType(String type) {
        _sysGoogleAccountType = type;
    }
}
