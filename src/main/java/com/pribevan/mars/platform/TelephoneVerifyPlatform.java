package com.pribevan.mars.platform;

import android.os.SystemClock;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;

/**
 * Binds a phone number to the account: the server sends a code by SMS, the player types it in.
 */
public class TelephoneVerifyPlatform {
    public static final int RESULT_SENT = 0;
    public static final int RESULT_FORMAT_ERROR = 2;
    public static final int RESULT_CODE_EXPIRED = 3;
    public static final int RESULT_NUMBER_REPEAT = 4;
    public static final int RESULT_LOCKED = 5;
    public static final int RESULT_CODE_RUNNING = 6;

    private static TelephoneVerifyPlatform _instance = null;
    private boolean _isBind = false;
    private boolean _isLocked = false;
    private int _bindCodeRemainingCount = 0;
    private long _codeExpiryElapsed = 0;

    public static TelephoneVerifyPlatform Instance() {
        if (_instance == null)
            _instance = new TelephoneVerifyPlatform();
        return _instance;
    }

    public int GetBindCodeRemainingCount() {
        return _bindCodeRemainingCount;
    }

    public boolean IsWaitToVerify() {
        return GetVerifyCodeExpiryTime() > 0;
    }

    public boolean IsLocked() {
        return _isLocked;
    }

    /**
     * Seconds left before the sent code expires.
     */
    public long GetVerifyCodeExpiryTime() {
        return Math.max(0, (_codeExpiryElapsed - SystemClock.elapsedRealtime()) / 1000);
    }

    public boolean IsBind() {
        return _isBind;
    }

    /**
     * The account's phone status, as the login reply gives it.
     */
    public void SetStatus(boolean isBind, int bindCodeRemainingCount) {
        _isBind = isBind;
        _bindCodeRemainingCount = bindCodeRemainingCount;
        _isLocked = false;
        _codeExpiryElapsed = 0;
    }

    /**
     * Asks the server to send a code to the number (area code and number, "+8210...").
     */
    public int StartTelephoneBind(String phoneNumber) {
        if (IsWaitToVerify())
            return RESULT_CODE_RUNNING;
        if (_isLocked || _bindCodeRemainingCount <= 0)
            return RESULT_LOCKED;
        if (_isBind)
            return RESULT_NUMBER_REPEAT;
        if (!phoneNumber.matches("\\+\\d{1,4}\\d{6,12}"))
            return RESULT_FORMAT_ERROR;
        NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, NetworkDefine.CMD_PHONE_REQUEST_CODE, new String[]{phoneNumber});
        return RESULT_SENT;
    }

    public int DoTelephoneBind(String code) {
        if (!IsWaitToVerify())
            return RESULT_CODE_EXPIRED;
        NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, NetworkDefine.CMD_PHONE_BIND, new String[]{code});
        return RESULT_SENT;
    }

    /**
     * Reply: seconds the code lives and the requests left; or the reason it was not sent.
     */
    public void OnRequestCodeReply(boolean success, String[] values) {
        if (success) {
            _codeExpiryElapsed = SystemClock.elapsedRealtime() + Long.parseLong(values[0]) * 1000;
            _bindCodeRemainingCount = Integer.parseInt(values[1]);
            TelephoneVerify.Callback.doTVEventVerifyCodeReady();
        } else if (values[0].equals(NetworkDefine.REASON_PHONE_REPEAT)) {
            TelephoneVerify.Callback.doTVEventPhoneNumberRepeat();
        } else {
            TelephoneVerify.Callback.doTVEventRequestVerifyCodeFailed();
        }
    }

    /**
     * A wrong code fails; too many wrong codes lock the verification.
     */
    public void OnBindReply(boolean success, String[] values) {
        if (success) {
            _isBind = true;
            _codeExpiryElapsed = 0;
            Prefs.Instance().SetValue("TelephoneVerifyStoreBindStatus", true);
            TelephoneVerify.Callback.doTVEventEventBindSucceeded();
        } else if (values[0].equals(NetworkDefine.REASON_LOCKED)) {
            _isLocked = true;
            _codeExpiryElapsed = 0;
            TelephoneVerify.Callback.doTVEventStatusUpdated();
        } else {
            TelephoneVerify.Callback.doTVEventBindFailed();
        }
    }
}
