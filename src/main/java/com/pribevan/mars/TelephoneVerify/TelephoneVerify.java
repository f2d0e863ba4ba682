package com.pribevan.mars.TelephoneVerify;

/**
 * The phone verification's events, handed to the frame that registered Callback.
 */
public class TelephoneVerify {
    public static MessageProcess Callback = null;

    public interface MessageProcess {
        void doTVEventStatusUpdated();

        void doTVEventPhoneNumberRepeat();

        void doTVEventRequestVerifyCodeFailed();

        void doTVEventVerifyCodeReady();

        void doTVEventEventBindSucceeded();

        void doTVEventBindFailed();
    }
}
