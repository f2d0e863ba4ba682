package com.pribevan.mars.view.rview.singledata;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;

/**
 * Data for one user center menu row; menuType drives the icon, title and link status. The icon and
 * title switches cover the same types, 0 through 8, so a new type needs a case in both.
 */
public class SingleUserCenterItem {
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
     * Types outside 0–8 return an empty icon name.
     */
    public String getIconName() {
        String iconName = "";
        switch (menuType) {
            case 2:
                iconName = "butn_16_04";
                break;
            case 3:
                iconName = "butn_25_12";
                break;
            case 4:
                iconName = "butn_16_05";
                break;
            case 6:
                iconName = "butn_16_06";
                break;
            case 8:
                iconName = "butn_16_03";
                break;
            case 1:
                iconName = "butn_16_02";
                break;
            case 7:
                iconName = "butn_16_07";
                break;
            case 0:
                iconName = "butn_16_01";
                break;
            case 5:
                iconName = "butn_16_09";
                break;
            default:
                break;
        }

        return iconName;
    }

    /**
     * Localized title for each menu type; unknown types return an empty string.
     */
    public String getMenuTitle() {
        String menuTitle = "";
        switch (menuType) {
            case 3:
                menuTitle = UjTools.GetStringResource("title_fan_page");
                break;
            case 2:
                menuTitle = UjTools.GetStringResource("title_news");
                break;
            case 4:
                menuTitle = UjTools.GetStringResource("title_custom_service");
                break;
            case 6:
                menuTitle = UjTools.GetStringResource("title_change_pwd");
                break;
            case 8:
                menuTitle = UjTools.GetStringResource("main_changeaccount");
                break;
            case 1:
                menuTitle = UjTools.GetStringResource("title_acc_profile");
                break;
            case 7:
                menuTitle = UjTools.GetStringResource("title_phone_vertify");
                break;
            case 0:
                menuTitle = UjTools.GetStringResource("title_bind_account");
                break;
            case 5:
                menuTitle = UjTools.GetStringResource("title_question_and_answer");
                break;
            default:
                break;
        }

        return menuTitle;
    }

    /**
     * Only type 7 reports a link status; every other type is reported as not linked.
     */
    public boolean getLinkStatus() {
        boolean isLinked = false;
        switch (menuType) {
            case 7:
                // Before login the platform is not asked; the saved TelephoneVerifyStoreBindStatus
                // flag is read instead, and it is false if it was never stored.
                if (LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)) {
                    isLinked = Prefs.Instance().GetValue("TelephoneVerifyStoreBindStatus", false);
                } else {
                    // In any state other than NOT_LOGIN, the bind state comes straight from the
                    // telephone verify platform.
                    isLinked = TelephoneVerifyPlatform.Instance().IsBind();
                }
                break;

            default:
                break;
        }

        return isLinked;
    }
}
