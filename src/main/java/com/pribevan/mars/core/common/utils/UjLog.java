package com.pribevan.mars.core.common.utils;

import android.util.Log;

import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;

/**
 * The SDK's log, under the tag "Mars".
 */
public class UjLog {
    private static final String TAG = "Mars";

    public static void LogInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void LogWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void LogDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogErr(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * With report set, the line is also sent to the server's error log.
     */
    public static void LogErr(String msg, boolean report) {
        LogErr(msg);
        if (report)
            NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, NetworkDefine.CMD_ERROR_REPORT, new String[]{msg});
    }
}
