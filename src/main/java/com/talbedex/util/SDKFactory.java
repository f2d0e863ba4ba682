/*
 * Maps an SDK name to the class name callSDKFun loads; "appsflyer" is the only known name, others
 * give "" and null throws.
 */
package com.talbedex.util;

/**
 * 渠道名称类
 */
public class SDKFactory {
    public static final String APPSFLYERS ="appsflyer";
    public static String getSDKAgentByName(String sdkName) {
        switch (sdkName){
            case APPSFLYERS:
                return "com.talbedex.util.AppsFlyerAgent";
            default:
                return "";
        }
    }
}
