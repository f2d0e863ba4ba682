/*
 * Sends commands to the server as form POSTs on a single worker thread and routes each decoded
 * reply, on the main thread, to the code that owns the command. TransmitCmd checks connectivity,
 * reads the server URL and the current session on the caller's thread, and queues the request.
 * Post builds the form and reads the reply lines. OnReply maps refused sessions and missing
 * replies to reasons, updates LoginMgr's state for refused sessions, then dispatches by command.
 * With one thread, replies arrive in the order their commands were queued.
 */
package com.pribevan.mars.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pribevan.mars.GoogleIAB.GoogleIABPlugin;
import com.pribevan.mars.OneStore.UJOneStoreInterface;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends commands to the Mars server, one at a time on a background thread, and hands each reply,
 * on the UI thread, to the part that owns the command.
 */
public class NetMgr {
    private static NetMgr _instance = null;
    /**
     * One worker thread: a slow request delays every command queued after it.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Replies are posted here, so OnReply and the handlers it calls run on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public static NetMgr Instance() {
        if (_instance == null)
            _instance = new NetMgr();
        return _instance;
    }

    public boolean NetworkDetect() {
        ConnectivityManager cm = (ConnectivityManager) MarsMain.Instance().GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Returns -1 when there is no network, else 0: the command is sent with the session.
     */
    public int TransmitCmd(NetworkDefine.AgentID agentID, final int cmd, final String[] args) {
        // When offline, nothing is queued and no reply handler runs, so the caller has to handle
        // -1 itself.
        if (!NetworkDetect())
            return -1;
        final String url = UjTools.GetStringResource("mars_server_url");
        // The URL and session are read now, so a command keeps the session current when it was
        // queued, even if a later login changes it.
        final String session = LoginMgr.Instance().GetSession();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> reply = Post(url, cmd, session, args);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Post always returns at least one line, so reply.get(0) is the status and
                        // the rest are values; for example, lines OK, a, b give status OK and
                        // values [a, b]. The sent args are passed along for logging.
                        OnReply(cmd, reply.get(0), reply.subList(1, reply.size()).toArray(new String[0]), args);
                    }
                });
            }
        });
        // 0 only means the command was queued, not that the server accepted it.
        return 0;
    }

    private static List<String> Post(String url, int cmd, String session, String[] args) {
        List<String> reply = new ArrayList<>();
        try {
            // Example: cmd 2, session s1 and args {bob, p w} give
            // cmd=2&session=s1&arg=bob&arg=p+w.
            StringBuilder form = new StringBuilder("cmd=" + cmd + "&session=" + URLEncoder.encode(session, "UTF-8"));
            for (String arg : args)
                form.append("&arg=").append(URLEncoder.encode(arg, "UTF-8"));
            // setDoOutput turns the request into a POST with the form as its body.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Each line is URL-decoded on its own, so a value can carry encoded line breaks
            // without being split.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; )
                    reply.add(URLDecoder.decode(line, "UTF-8"));
            }
        } catch (IOException e) {
            UjLog.LogWarn("command " + cmd + " got no reply: " + e);
            // A partial reply is dropped, so a failed read never yields a half list; like an empty
            // reply, it becomes the single status NO_REPLY.
            reply.clear();
        }
        if (reply.isEmpty())
            reply.add(NetworkDefine.STATUS_NO_REPLY);
        return reply;
    }

    private void OnReply(int cmd, String status, String[] values, String[] args) {
        UjLog.LogInfo("command " + cmd + " " + Arrays.toString(args) + " -> " + status + " " + Arrays.toString(values));
        // Any status other than OK counts as failure, and values then hold the reason passed to
        // the handler.
        boolean success = status.equals(NetworkDefine.STATUS_OK);
        // A refused session also changes the login state; the owner gets the reason as a failure.
        if (status.equals(NetworkDefine.STATUS_DUPLICATE)) {
            LoginMgr.Instance().SetLoginState(LoginMgr.LoginState.DUPLICATE);
            values = new String[]{"IllegalSession"};
        } else if (status.equals(NetworkDefine.STATUS_DIRTY)) {
            LoginMgr.Instance().SetLoginState(LoginMgr.LoginState.DIRTY);
            values = new String[]{"IllegalPasskey"};
        } else if (status.equals(NetworkDefine.STATUS_NO_REPLY)) {
            // NO_REPLY has its values replaced by the NetworkError reason, so failure handlers can
            // always read values[0].
            values = new String[]{"NetworkError"};
        }

        switch (cmd) {
            case NetworkDefine.CMD_LOGIN_ONE_CLICK:
            case NetworkDefine.CMD_LOGIN_PLAYER_ID:
            case NetworkDefine.CMD_LOGIN_SNS:
                LoginMgr.Instance().OnLoginReply(success, values);
                break;
            case NetworkDefine.CMD_MODIFY_PASSWORD:
                LoginMgr.Instance().OnModifyPasswordReply(success, values);
                break;
            case NetworkDefine.CMD_PHONE_REQUEST_CODE:
                TelephoneVerifyPlatform.Instance().OnRequestCodeReply(success, values);
                break;
            case NetworkDefine.CMD_PHONE_BIND:
                TelephoneVerifyPlatform.Instance().OnBindReply(success, values);
                break;
            case NetworkDefine.CMD_GOOGLE_CREATE_ORDER:
                if (success) {
                    // On success the three values are the sku, the UJ order number and the
                    // payload, passed in that order.
                    GoogleIABPlugin.Instance().DoPurchase(values[0], values[1], values[2]);
                } else {
                    // A failed order calls SetTryToPurchase(false), closes the progress dialog and
                    // shows a toast with the string resource named by the reason.
                    GoogleIABPlugin.Instance().SetTryToPurchase(false);
                    WaitProgress.Instance().DismissProgress();
                    UjTools.SafeToast(UjTools.GetStringResource(values[0]));
                }
                break;
            case NetworkDefine.CMD_GOOGLE_VERIFY_PURCHASE:
                // On success the purchase is consumed; a key mismatch sends the RSA key event; any
                // other reason goes to RecordVerifyFailAndContinue.
                if (success)
                    GoogleIABPlugin.Instance().doConsumeAsync();
                else if (values[0].equals(NetworkDefine.REASON_KEY_NOT_MATCH))
                    GoogleIABPlugin.Instance().SendRSAKeyNotMatchEvent();
                else
                    GoogleIABPlugin.Instance().RecordVerifyFailAndContinue(values[0]);
                break;
            case NetworkDefine.CMD_ONESTORE_PRODUCT_IDS:
                if (success)
                    UJOneStoreInterface.Callback.doOneStoreEventRequestAllProductIDSucceeded(values);
                else
                    UJOneStoreInterface.Callback.doOneStoreEventRequestAllProductIDFailed(values);
                break;
            case NetworkDefine.CMD_ONESTORE_CREATE_ORDER:
                if (success)
                    UJOneStoreInterface.Callback.doOneStoreEventCreateOrderSucceeded(values);
                else
                    UJOneStoreInterface.Callback.doOneStoreEventCreateOrderFailed(values);
                break;
            case NetworkDefine.CMD_ONESTORE_VERIFY_ORDER:
                if (success)
                    UJOneStoreInterface.Callback.doOneStoreEventVerifyOrderSucceeded(values);
                else
                    UJOneStoreInterface.Callback.doOneStoreEventVerifyOrderFailed(values);
                break;
            case NetworkDefine.CMD_ONESTORE_ORDER_LIST:
                if (success)
                    UJOneStoreInterface.Callback.doOneStoreEventRequestUJOrderListSucceeded(values);
                else
                    UJOneStoreInterface.Callback.doOneStoreEventRequestUJOrderListFailed(values);
                break;
            case NetworkDefine.CMD_GOOGLE_RSA_KEY:
                // Only a key mismatch is acted on; success and other reasons are ignored.
                if (!success && values[0].equals(NetworkDefine.REASON_KEY_NOT_MATCH))
                    GoogleIABPlugin.Instance().SendRSAKeyNotMatchEvent();
                break;
            // Commands without a case, such as CMD_ERROR_REPORT and CMD_UJ_ORDER_LIST, have their
            // reply only logged.
            default:
                break;
        }
    }
}
