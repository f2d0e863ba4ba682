/*
 * Stores the SDK's boolean and string values in the private shared-preferences file MarsPrefs,
 * reached through MarsMain's context on each call, so that context must be set before any read or
 * write.
 */
package com.pribevan.mars.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevan.mars.core.MarsMain;

/**
 * The SDK's saved values.
 */
public class Prefs {
    private static Prefs _instance = null;

    public static Prefs Instance() {
        if (_instance == null)
            _instance = new Prefs();
        return _instance;
    }

    private SharedPreferences Get() {
        return MarsMain.Instance().GetContext().getSharedPreferences("MarsPrefs", Context.MODE_PRIVATE);
    }

    public boolean GetValue(String key, boolean defValue) {
        return Get().getBoolean(key, defValue);
    }

    public String GetValue(String key, String defValue) {
        return Get().getString(key, defValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public void SetValue(String key, boolean value) {
        Get().edit().putBoolean(key, value).apply();
    }

    public void SetValue(String key, String value) {
        Get().edit().putString(key, value).apply();
    }
}
