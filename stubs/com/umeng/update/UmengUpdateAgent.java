package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK (not served by any registry): the update check does nothing.
 */
public class UmengUpdateAgent {

    /** Stands in for the update check; does nothing. */
    public static void update(Context context) {
    }
}
