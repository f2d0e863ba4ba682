/*
 * Builds the SDK's frames for ViewMgrBase. When SwitchFrame asks the base for a frame id,
 * CreateFrame turns that id and its args into a new frame view. The constructor registers the
 * handler for message 0 in the base's _msgProcessers array, indexed by message id.
 * SendMessageToViewMgr posts a message through the base's handler. No surfaces or drawing boards
 * are created.
 */
package com.pribevan.mars.view;

import com.pribevan.mars.core.view.DrawingBordBase;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.core.view.MsgBody;
import com.pribevan.mars.core.view.SurfaceViewBase;
import com.pribevan.mars.core.view.ViewMgrBase;
import com.pribevan.mars.view.frame.TestWebFraneView;
import com.pribevan.mars.view.frame.UJWebBillingFrameView;
import com.pribevan.mars.view.frame.login.FanPageFrameView;
import com.pribevan.mars.view.frame.login.InputFrameView;
import com.pribevan.mars.view.frame.login.MainFrameView;
import com.pribevan.mars.view.frame.login.MobilePhoneVertifyFrameView;
import com.pribevan.mars.view.frame.login.ModifyQuickAccountFrameView;
import com.pribevan.mars.view.frame.login.OpenURLFrameView;

/**
 * The SDK's frames. The game opens one with SwitchFrame(frame id, args).
 */
public class ViewMgr extends ViewMgrBase {
    /**
     * The frame ids skip some numbers, such as 102 and 104. CreateFrame returns null for any id
     * that is not listed here.
     */
    public static final int FRAME_MAIN = 101;
    public static final int FRAME_FAN_PAGE = 103;
    public static final int FRAME_MODIFY_QUICK_ACCOUNT = 106;
    public static final int FRAME_MOBILE_PHONE_VERTIFY = 107;
    /**
     * Args: url, title, layout name.
     */
    public static final int FRAME_OPEN_URL = 110;
    /**
     * Args: url, redirect no, set id, character id, character name.
     */
    public static final int FRAME_WEB_BILLING = 111;
    public static final int FRAME_TEST_WEB = 112;
    public static final int FRAME_INPUT = 114;

    /**
     * Message 0 closes every frame.
     */
    public static final int MSG_CLOSE_ALL_FRAMES = 0;

    private static ViewMgr _instance = null;

    public static ViewMgr Instance() {
        if (_instance == null)
            _instance = new ViewMgr();
        return _instance;
    }

    private ViewMgr() {
        // The slot index is the message id, so this processor runs for messages whose what is 0.
        _msgProcessers[MSG_CLOSE_ALL_FRAMES] = new MessageProcesser() {
            @Override
            public void DoProcess(MsgBody body) {
                MarkAllFramesDestry();
            }
        };
    }

    public void SendMessageToViewMgr(int msgID, String[] args) {
        // The message's what is msgID and its obj is a MsgBody wrapping args. The message is
        // handled later on the handler's looper, not inside this call.
        GetHandler().sendMessage(GetHandler().obtainMessage(msgID, new MsgBody(args)));
    }

    @Override
    public FrameViewBase CreateFrame(int frameID, Object[] args) {
        // Every call builds a new frame. The args are passed on as given, for example {url, title,
        // layout} from MarsPlatform.OpenURL.
        switch (frameID) {
            case FRAME_MAIN:
                return new MainFrameView(args);
            case FRAME_FAN_PAGE:
                return new FanPageFrameView(args);
            case FRAME_MODIFY_QUICK_ACCOUNT:
                return new ModifyQuickAccountFrameView(args);
            case FRAME_MOBILE_PHONE_VERTIFY:
                return new MobilePhoneVertifyFrameView(args);
            case FRAME_OPEN_URL:
                return new OpenURLFrameView(args);
            case FRAME_WEB_BILLING:
                return new UJWebBillingFrameView(args);
            case FRAME_TEST_WEB:
                // This frame takes no args, so any args passed are ignored.
                return new TestWebFraneView();
            case FRAME_INPUT:
                return new InputFrameView(args);
            default:
                // An unknown frame id gives null rather than an exception.
                return null;
        }
    }

    /**
     * The SDK draws no surfaces.
     */
    @Override
    public SurfaceViewBase CreateSurface(int surfaceID) {
        return null;
    }

    @Override
    public DrawingBordBase CreateDrawingBord(int boardID) {
        // Drawing boards are not created either; every id gives null.
        return null;
    }
}
