/*
 * Drives the Mars login. Each login method either sends a command to the Mars agent directly or
 * asks a platform to sign in. OnLoginReply then stores the player id, session and platform in
 * Prefs and marks the state as logged in. Those Prefs values persist in storage, so
 * HasInfoForLogin and the platform checks read the last account without a new login. _loginState
 * is held only in memory and starts at NOT_LOGIN. Every command goes through SendLoginCmd, which
 * shows the wait progress that the reply handlers dismiss.
 */
package com.pribevan.mars.core;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.ViewMgr;

import java.util.UUID;

/**
 * The player's Mars login. The info of the last login (player id, session, the account's bound
 * platform) is saved, so the next login can warn before it replaces that account.
 */
public class LoginMgr {
    /**
     * Only LOGIN_SUCCESS lets CheckLoginState pass. DUPLICATE and DIRTY are never set in this
     * class; callers set them through SetLoginState.
     */
    public enum LoginState {
        NOT_LOGIN,
        LOGIN_SUCCESS,
        DUPLICATE,
        DIRTY
    }

    private static final String PREFS_PLAYER_ID = "MarsPlayerID";
    private static final String PREFS_SESSION = "MarsSession";
    private static final String PREFS_PLATFORM = "MarsPlatformType";
    /**
     * ClearMarsInfoForLogin leaves the device id alone, so the device keeps the same id after a
     * logout.
     */
    private static final String PREFS_DEVICE_ID = "MarsDeviceID";

    private static LoginMgr _instance = null;
    private LoginState _loginState = LoginState.NOT_LOGIN;
    /**
     * The platform that the last LoginByPlatform asked to sign in, 0 until then, with its args;
     * both are read back through the get_ methods.
     */
    private int _lastPlatformID = 0;
    private String[] _lastPlatformArgs = new String[0];

    public static LoginMgr Instance() {
        if (_instance == null)
            _instance = new LoginMgr();
        return _instance;
    }

    public LoginState GetLoginState() {
        return _loginState;
    }

    public void SetLoginState(LoginState state) {
        _loginState = state;
    }

    /**
     * True when logged in; otherwise it toasts why not.
     */
    public boolean CheckLoginState() {
        switch (_loginState) {
            case NOT_LOGIN:
                UjTools.SafeToast(UjTools.GetStringResource("PleaseLoginFirst"));
                return false;
            case DUPLICATE:
                UjTools.SafeToast(UjTools.GetStringResource("IllegalSession"));
                return false;
            case DIRTY:
                UjTools.SafeToast(UjTools.GetStringResource("IllegalPasskey"));
                return false;
            default:
                return true;
        }
    }

    public boolean HasInfoForLogin() {
        // Only the player id is tested; the session is not checked.
        return !GetPlayerID().isEmpty();
    }

    public void ClearMarsInfoForLogin() {
        Prefs.Instance().SetValue(PREFS_PLAYER_ID, "");
        Prefs.Instance().SetValue(PREFS_SESSION, "");
        // The platform is cleared to empty, which GetLastLoginPlatformType reads as ONECLICK.
        Prefs.Instance().SetValue(PREFS_PLATFORM, "");
        _loginState = LoginState.NOT_LOGIN;
    }

    /**
     * A guest (one-click) account is bound to no platform.
     */
    public boolean IsBindAnyPlatform() {
        // Without a player id this is false, whatever platform is stored.
        return HasInfoForLogin() && GetLastLoginPlatformType() != MarsDefines.Platform.ONECLICK;
    }

    public int GetLastLoginPlatformType() {
        String platform = Prefs.Instance().GetValue(PREFS_PLATFORM, "");
        // An empty value means guest. A stored value that is not a number throws
        // NumberFormatException.
        return platform.isEmpty() ? MarsDefines.Platform.ONECLICK : Integer.parseInt(platform);
    }

    public String getPlatformDisplayName(int platformID) {
        switch (platformID) {
            case MarsDefines.Platform.ONECLICK:
                return UjTools.GetStringResource("platform_text_guest");
            case MarsDefines.Platform.GOOGLE:
                return UjTools.GetStringResource("platform_text_google");
            case MarsDefines.Platform.FACEBOOK:
            case MarsDefines.Platform.USERJOYBYFACEBOOK:
                return UjTools.GetStringResource("platform_text_fb");
            case MarsDefines.Platform.TWITTER:
                return UjTools.GetStringResource("platform_text_twitter");
            case MarsDefines.Platform.TELEPHONEVERIFY:
                return UjTools.GetStringResource("platform_text_phone");
            case MarsDefines.Platform.GAMECENTER:
                return UjTools.GetStringResource("platform_text_gamecenter");
            default:
                // Any id not listed here gets an empty name.
                return "";
        }
    }

    public String GetPlayerID() {
        return Prefs.Instance().GetValue(PREFS_PLAYER_ID, "");
    }

    /**
     * Same value as GetPlayerID.
     */
    public String PlayerID() {
        return GetPlayerID();
    }

    public String GetSession() {
        return Prefs.Instance().GetValue(PREFS_SESSION, "");
    }

    public int get_lastPlatformID() {
        return _lastPlatformID;
    }

    public String[] get_lastPlatformArgs() {
        return _lastPlatformArgs;
    }

    /**
     * Logs in the device's guest account, made by the server on its first login.
     */
    public void LoginByOneClickV2(int type) {
        // The id is made once from a random UUID and stored, so later one-click logins send the
        // same id. type is sent first, as text.
        String deviceID = Prefs.Instance().GetValue(PREFS_DEVICE_ID, "");
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            Prefs.Instance().SetValue(PREFS_DEVICE_ID, deviceID);
        }
        SendLoginCmd(NetworkDefine.CMD_LOGIN_ONE_CLICK, new String[]{String.valueOf(type), deviceID});
    }

    public void LoginByPlayerIDWithPassword(String playerID, String password) {
        SendLoginCmd(NetworkDefine.CMD_LOGIN_PLAYER_ID, new String[]{playerID, password});
    }

    public void LoginByGooglePlay() {
        LoginByPlatform(MarsDefines.Platform.GOOGLE);
    }

    public void LoginByFacebook() {
        LoginByPlatform(MarsDefines.Platform.FACEBOOK);
    }

    public void LoginByPribevanFacebook() {
        LoginByPlatform(MarsDefines.Platform.USERJOYBYFACEBOOK);
    }

    /**
     * Logs in with the account a platform signed in: info is what the platform tells of it.
     */
    public void RequestDispatcherSns(int platformID, String info) {
        SendLoginCmd(NetworkDefine.CMD_LOGIN_SNS, new String[]{String.valueOf(platformID), info});
    }

    public void ModifyMarsPassword(String newPassword, String confirmPassword) {
        SendLoginCmd(NetworkDefine.CMD_MODIFY_PASSWORD, new String[]{newPassword, confirmPassword});
    }

    private void LoginByPlatform(int platformID) {
        _lastPlatformID = platformID;
        _lastPlatformArgs = new String[0];
        // Only records the request and hands off to the platform's Login. No command is sent and
        // no progress is shown here.
        PlatformMgr.Instance().Get(platformID).Login(_lastPlatformArgs);
    }

    private void SendLoginCmd(int cmd, String[] args) {
        // Without a connection nothing is sent and no progress is shown, so there is nothing for a
        // reply to dismiss.
        if (!UjTools.CheckNetworkConnection())
            return;
        WaitProgress.Instance().ShowProgress();
        NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, cmd, args);
    }

    /**
     * Reply: player id, session, the account's bound platform, phone bound ("1" or "0"), phone
     * code requests left. A login closes the frames, so the game hears the login view close and
     * reads the login here.
     */
    public void OnLoginReply(boolean success, String[] values) {
        // Progress is dismissed first on both paths. On failure, values[0] is a string resource
        // name shown as a toast, and the stored login stays as it was.
        WaitProgress.Instance().DismissProgress();
        if (!success) {
            UjTools.SafeToast(UjTools.GetStringResource(values[0]));
            return;
        }
        // On success values needs at least five entries. values[2] is stored as text, which
        // GetLastLoginPlatformType parses later, and values[4] must parse as an int.
        Prefs.Instance().SetValue(PREFS_PLAYER_ID, values[0]);
        Prefs.Instance().SetValue(PREFS_SESSION, values[1]);
        Prefs.Instance().SetValue(PREFS_PLATFORM, values[2]);
        TelephoneVerifyPlatform.Instance().SetStatus(values[3].equals("1"), Integer.parseInt(values[4]));
        // The state becomes LOGIN_SUCCESS only after the values are stored and the phone status is
        // set.
        _loginState = LoginState.LOGIN_SUCCESS;
        ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
    }

    public void OnModifyPasswordReply(boolean success, String[] values) {
        WaitProgress.Instance().DismissProgress();
        // On success a fixed success text is shown and the frames close. On failure values[0]
        // names the resource to show, and the frames stay open.
        UjTools.SafeToast(UjTools.GetStringResource(success ? "ModifyPasswordSuccess" : values[0]));
        if (success)
            ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
    }
}
