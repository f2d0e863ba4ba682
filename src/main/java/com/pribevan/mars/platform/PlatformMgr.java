package com.pribevan.mars.platform;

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

    public PlatformBase Get(int platformID) {
        return _platforms.get(platformID);
    }
}
