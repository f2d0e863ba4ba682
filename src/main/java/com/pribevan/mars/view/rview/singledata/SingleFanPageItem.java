/*
 * Holds one fan-page menu entry and maps integer type codes to display text and drawable names
 * through static switch lookups. Any code without a case yields an empty string, never null.
 */
package com.pribevan.mars.view.rview.singledata;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjTools;

public class SingleFanPageItem {
    /**
     * Key for getMenuTitle and getIconName, compared against MarsDefines.FANS_PAGE_PLATFORM
     * values.
     */
    public int menuType;
    public String sRightMsg;//限定顯示訊息
    public boolean enableLinkedStatus = false;

    public SingleFanPageItem(int menuType) {
        this.menuType = menuType;
    }

    public SingleFanPageItem(int menuType, String msg) {
        this.menuType = menuType;
        this.sRightMsg = msg;
    }

    /**
     * Static, so a caller needs only the type code; the text is fetched through
     * UjTools.GetStringResource by resource name on each call.
     */
    public static String getMenuTitle(int type) {
        String menuTitle = "";
        switch (type) {
            case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK:
                menuTitle = UjTools.GetStringResource("platform_text_fb");
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE:
                menuTitle = UjTools.GetStringResource("platform_text_NaverCafe");
                break;
            default:
                break;
        }

        return menuTitle;
    }

    /**
     * Returns a drawable resource name, not an id; the caller resolves it, as FanPageItemDelegate
     * does with UjTools.GetResourceId.
     */
    public static String getIconName(int type) {
        String iconName = "";
        switch (type) {
            case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK:
                iconName = "butn_16_08";
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE:
                iconName = "butn_25_11";
                break;
            default:
                break;
        }

        return iconName;
    }

    /**
     * Keyed on MarsDefines.Platform rather than FANS_PAGE_PLATFORM, so a login platform code
     * belongs here, not a fan-page type; six platforms have names and any other code gets "".
     */
    public static String getPlatformIconName(int platformID) {
        String iconName = "";
        switch (platformID) {
            case MarsDefines.Platform.ONECLICK:
                iconName = "butn_15_01";
                break;
            case MarsDefines.Platform.GOOGLE:
                iconName = "butn_15_02";
                break;
            case MarsDefines.Platform.GAMECENTER:
                iconName = "butn_15_03";
                break;
            case MarsDefines.Platform.FACEBOOK:
                iconName = "butn_15_04";
                break;
            case MarsDefines.Platform.TWITTER:
                iconName = "butn_15_05";
                break;
            case MarsDefines.Platform.TELEPHONEVERIFY:
                iconName = "butn_15_06";
                break;
            default:
                break;
        }

        return iconName;
    }
}
