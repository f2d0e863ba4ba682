package com.pribevan.mars.GoogleIAB;

import android.app.Activity;

import com.pribevan.mars.core.MarsMain;

/**
 * Google billing's link to the game: its messages go out under handler "2".
 */
public class GoogleIABPluginBase {
    public Activity GetActivity() {
        return MarsMain.Instance().GetActivity();
    }

    public void SendMessage(String msgID, String[] args) {
        MarsMain.Instance().SendMessage("2", msgID, args);
    }
}
