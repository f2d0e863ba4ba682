/*
 * Describes one entry of the user-center menu: menuType selects its drawable name, its localized
 * title and, for phone verification only, whether that verification is bound. Each lookup is a
 * switch evaluated on every call, so results follow the current menuType and, for the link status,
 * the current login state and stored preferences. Types without a case get an empty name or title
 * and a false status.
 */
package com.pribevan.mars.view.rview.singledata;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;

public class SingleUserCenterItem {
    /**
     * Public and mutable; getIconName, getMenuTitle and getLinkStatus all read it at call time, so
     * changing it changes all three results.
     */
    public int menuType;
    public String sRightMsg;//限定顯示訊息
    public boolean enableLinkedStatus = false;

    public SingleUserCenterItem(int type) {
        this.menuType = type;
    }

    public SingleUserCenterItem(int type, String msg) {
        this.menuType = type;
        this.sRightMsg = msg;
    }

    /**
     * Returns a drawable resource name, not an id; nine MarsDefines.UserMenu values have names and
     * any other value gives "".
     */
    public String getIconName() {
        String iconName = "";
        switch (menuType) {
            case MarsDefines.UserMenu.UJ_PLATFORM_NEWS:
                iconName = "butn_16_04";
                break;
            case MarsDefines.UserMenu.FAN_PAGE:
                iconName = "butn_25_12";
                break;
            case MarsDefines.UserMenu.CUSTOM_SERVICE:
                iconName = "butn_16_05";
                break;
            case MarsDefines.UserMenu.CHANGE_PASSWORD:
                iconName = "butn_16_06";
                break;
            case MarsDefines.UserMenu.CHANGE_ACCOUNT:
                iconName = "butn_16_03";
                break;
            case MarsDefines.UserMenu.ACCOUNT_MANAGEMENT:
                iconName = "butn_16_02";
                break;
            case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
                iconName = "butn_16_07";
                break;
            case MarsDefines.UserMenu.ACCOUNT_BINDING:
                iconName = "butn_16_01";
                break;
            case MarsDefines.UserMenu.FAQ_SERVICE:
                iconName = "butn_16_09";
                break;
            default:
                break;
        }

        return iconName;
    }

    /**
     * Fetches localized text by string resource name on each call, for the same nine menu types as
     * getIconName; CHANGE_ACCOUNT reads a "main_" key while the others read "title_" keys.
     */
    public String getMenuTitle() {
        String menuTitle = "";
        switch (menuType) {
            case MarsDefines.UserMenu.FAN_PAGE:
                menuTitle = UjTools.GetStringResource("title_fan_page");
                break;
            case MarsDefines.UserMenu.UJ_PLATFORM_NEWS:
                menuTitle = UjTools.GetStringResource("title_news");
                break;
            case MarsDefines.UserMenu.CUSTOM_SERVICE:
                menuTitle = UjTools.GetStringResource("title_custom_service");
                break;
            case MarsDefines.UserMenu.CHANGE_PASSWORD:
                menuTitle = UjTools.GetStringResource("title_change_pwd");
                break;
            case MarsDefines.UserMenu.CHANGE_ACCOUNT:
                menuTitle = UjTools.GetStringResource("main_changeaccount");
                break;
            case MarsDefines.UserMenu.ACCOUNT_MANAGEMENT:
                menuTitle = UjTools.GetStringResource("title_acc_profile");
                break;
            case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
                menuTitle = UjTools.GetStringResource("title_phone_vertify");
                break;
            case MarsDefines.UserMenu.ACCOUNT_BINDING:
                menuTitle = UjTools.GetStringResource("title_bind_account");
                break;
            case MarsDefines.UserMenu.FAQ_SERVICE:
                menuTitle = UjTools.GetStringResource("title_question_and_answer");
                break;
            default:
                break;
        }

        return menuTitle;
    }

    /**
     * Only the phone verification reports a link status; every other type is reported as not
     * linked.
     */
    public boolean getLinkStatus() {
        boolean isLinked = false;
        switch (menuType) {
            case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
                // Without a login, the bound state comes from the preference saved under
                // "TelephoneVerifyStoreBindStatus", defaulting to false when nothing was saved;
                // once logged in, TelephoneVerifyPlatform is asked directly instead.
                if (LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)) {
                    isLinked = Prefs.Instance().GetValue("TelephoneVerifyStoreBindStatus", false);
                } else {
                    isLinked = TelephoneVerifyPlatform.Instance().IsBind();
                }
                break;

            default:
                break;
        }

        return isLinked;
    }
}
