package com.pribevan.mars.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.pribevan.mars.platform.ExtendedPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The SDK's link to the game: the activity Unity runs in, and the messages handed to its scripts.
 */
public class MarsMain {
    /**
     * Every SDK message goes to this game object and method, as JSON with the handler ("1" the
     * Mars platform, "2" Google), the message id and its args.
     */
    public static final String GAME_OBJECT = "MarsSDK";
    public static final String GAME_METHOD = "OnSDKMessage";

    private static MarsMain _instance = null;

    public static MarsMain Instance() {
        if (_instance == null)
            _instance = new MarsMain();
        return _instance;
    }

    public Activity GetActivity() {
        return UnityPlayer.currentActivity;
    }

    public Context GetContext() {
        return GetActivity();
    }

    public ViewGroup MainLayout() {
        return GetActivity().findViewById(android.R.id.content);
    }

    public void SendMessage(String handlerID, String msgID, String[] args) {
        JSONObject message = new JSONObject();
        try {
            message.put("handler", handlerID);
            message.put("msgID", msgID);
            message.put("args", new JSONArray(Arrays.asList(args)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, message.toString());
    }

    /**
     * msg[0] is the extended platform's message id, the rest its args. Extend "1" is OneStore.
     */
    public void SendExtendMessage(String extendID, String[] msg) {
        if (extendID.equals("1") && ExtendedPlatform.OneStorePassMessage != null)
            ExtendedPlatform.OneStorePassMessage.DoPass(msg[0], Arrays.copyOfRange(msg, 1, msg.length));
    }
}
