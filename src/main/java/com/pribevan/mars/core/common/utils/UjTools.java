package com.pribevan.mars.core.common.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.net.NetMgr;

import java.util.Locale;

/**
 * Resources looked up by name, toasts, the clipboard, input formats and the SDK's language.
 */
public class UjTools {
    /**
     * The language id of the SDK's texts; 23 is Korean.
     */
    public static final int LANGUAGE_KOREAN = 23;
    private static int _sdkLanguage = 0;

    private static Context GetContext() {
        return MarsMain.Instance().GetContext();
    }

    public static int GetResourceId(String type, String name) {
        return GetContext().getResources().getIdentifier(name, type, GetContext().getPackageName());
    }

    /**
     * A missing string gives "".
     */
    public static String GetStringResource(String name) {
        int id = GetResourceId("string", name);
        return id == 0 ? "" : GetContext().getString(id);
    }

    public static Drawable GetImageResource(String name) {
        int id = GetResourceId("drawable", name);
        return id == 0 ? null : GetContext().getResources().getDrawable(id, null);
    }

    public static int GetColorResource(String name) {
        return GetContext().getResources().getColor(GetResourceId("color", name), null);
    }

    public static String[] GetStringArrayResource(String name) {
        int id = GetResourceId("array", name);
        return id == 0 ? null : GetContext().getResources().getStringArray(id);
    }

    /**
     * Shows the toast on the UI thread, whatever thread calls.
     */
    public static void SafeToast(final String msg) {
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GetContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void CopyToClipboard(String label, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) GetContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        SafeToast(toast);
    }

    /**
     * 4 to 16 letters or digits.
     */
    public static boolean CheckPlayerIdFormat(String playerId) {
        return playerId.matches("[A-Za-z0-9]{4,16}");
    }

    /**
     * 6 to 16 characters, none of them a space.
     */
    public static boolean CheckPasswordFormat(String password) {
        return password.matches("\\S{6,16}");
    }

    public static boolean CheckNetworkConnection() {
        if (NetMgr.Instance().NetworkDetect())
            return true;
        SafeToast(GetStringResource("NetworkError"));
        return false;
    }

    public static int getOrientation() {
        return GetContext().getResources().getConfiguration().orientation;
    }

    public static int GetSDKLanguage() {
        return _sdkLanguage;
    }

    /**
     * Keeps the id and sets the resources' locale from it.
     */
    public static void SetSDKLanguage(int languageID) {
        _sdkLanguage = languageID;
        Resources res = GetContext().getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(languageID == LANGUAGE_KOREAN ? Locale.KOREAN : Locale.getDefault());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The company whose texts the frames show first, from the setting mars_sdk_company.
     */
    public static String GetSDKCompany() {
        return GetStringResource("mars_sdk_company");
    }
}
