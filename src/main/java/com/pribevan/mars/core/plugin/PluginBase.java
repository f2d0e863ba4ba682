package com.pribevan.mars.core.plugin;

/**
 * Holds the lock under which the SDK's frames are switched.
 */
public class PluginBase {
    private static PluginBase _instance = null;
    private final Object _syncLock = new Object();

    public static PluginBase Instance() {
        if (_instance == null)
            _instance = new PluginBase();
        return _instance;
    }

    public Object GetSyncLock() {
        return _syncLock;
    }
}
