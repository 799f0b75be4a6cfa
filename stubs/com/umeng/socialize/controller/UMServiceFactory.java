package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's service factory (not served by any registry).
 */
public class UMServiceFactory {

    /** Returns a share service; the descriptor and type the callers pass change nothing here. */
    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return new UMSocialService();
    }
}
