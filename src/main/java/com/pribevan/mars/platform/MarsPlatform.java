package com.pribevan.mars.platform;

import com.pribevan.mars.view.ViewMgr;

/**
 * The Mars platform's calls for the game, and the ids of its messages to the game (handler "1").
 */
public class MarsPlatform {
    public static final String MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE = "1";
    public static final String MARS_PLATFORM_TEST_MSG = "99";

    public static void OpenLoginAccountPanel() {
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_MAIN, null);
    }

    /**
     * Opens the url in a web frame, in the embedded layout or full screen.
     */
    public static void OpenURL(String url, boolean embedded, String title) {
        String layout = embedded ? "view_webview_embedded" : "view_webview_fullscreen";
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_OPEN_URL, new Object[]{url, title, layout});
    }
}
