/*
 * Maps platform ids to the singletons that handle their login. Get returns the platform registered
 * for an id, or null when no platform was registered for that id.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.facebook.FacebookPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The outside platforms by platform id.
 */
public class PlatformMgr {
    private static PlatformMgr _instance = null;
    private final Map<Integer, PlatformBase> _platforms = new HashMap<>();

    public static PlatformMgr Instance() {
        if (_instance == null)
            _instance = new PlatformMgr();
        return _instance;
    }

    private PlatformMgr() {
        _platforms.put(MarsDefines.Platform.GOOGLE, GooglePlatform.Instance());
        _platforms.put(MarsDefines.Platform.FACEBOOK, FacebookPlugin.Instance());
        // FACEBOOK and USERJOYBYFACEBOOK both map to the same FacebookPlugin instance, so either
        // id leads to the same Login.
        _platforms.put(MarsDefines.Platform.USERJOYBYFACEBOOK, FacebookPlugin.Instance());
    }

    /**
     * The int id is boxed to an Integer key for the lookup.
     */
    public PlatformBase Get(int platformID) {
        return _platforms.get(platformID);
    }
}
