package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK (not served by any registry): the app's calls do nothing.
 */
public class MobclickAgent {

    /** Stands in for error reporting setup; does nothing. */
    public static void onError(Context context) {
    }

    /** Stands in for the analytics debug switch; does nothing. */
    public static void setDebugMode(boolean debug) {
    }
}
