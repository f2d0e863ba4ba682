package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * What Facebook's login screen hands back to the app: the request it was started with, answered
 * with an access token for the user.
 */
public class FacebookLoginAnswer {
    public static Intent Token(Intent loginScreen, String userId, String token) {
        LoginClient.Request request = loginScreen.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(), null, null, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
