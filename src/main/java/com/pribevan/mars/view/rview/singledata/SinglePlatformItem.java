/*
 * Holds only a platform id. The display name and icon name are looked up on each call, through
 * LoginMgr and SingleFanPageItem, and are not stored.
 */
package com.pribevan.mars.view.rview.singledata;

import com.pribevan.mars.core.LoginMgr;

/**
 * Data for one login platform row.
 */
public class SinglePlatformItem {
    public int platformID;

    public SinglePlatformItem(int platformID) {
        this.platformID = platformID;
    }

    public String getPlatformSamllIconName() {
        return SingleFanPageItem.getPlatformIconName(platformID);
    }

    public String getPlatformName() {
        return LoginMgr.Instance().getPlatformDisplayName(platformID);
    }
}
