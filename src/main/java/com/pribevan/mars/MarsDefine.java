package com.pribevan.mars;

/**
 * Switches the game may set before it opens the SDK's frames.
 */
public class MarsDefine {
    /**
     * The back key steps back, or closes the frames, without asking first.
     */
    public static boolean ENABLE_ANOTHER_PROMO_REVIEW_RULE = false;
    /**
     * Facebook logs in as platform USERJOYBYFACEBOOK instead of FACEBOOK.
     */
    public static boolean USE_PRIBEVAN_FACEBOOK = false;
}
