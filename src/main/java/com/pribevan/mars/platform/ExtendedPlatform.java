package com.pribevan.mars.platform;

/**
 * Hooks through which MarsMain.SendExtendMessage reaches the extended platforms.
 */
public class ExtendedPlatform {
    public static PassMessage OneStorePassMessage = null;

    public interface PassMessage {
        void DoPass(String outHandlerID, String[] msg);
    }
}
