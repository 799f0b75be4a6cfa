/*
 * Builds log tags with a fixed prefix and passes messages to android.util.Log, with one method for
 * each log level.
 */
package com.telvenor.ic.base.util;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log; a null message is logged as "null" instead of throwing.
 */
public class LogUtil {

    private static final String LOG_PREFIX = "telvenor_";
    /**
     * Caps tags at 23 characters, e.g. "telvenor_" plus "NumericWheelAdapter" is 28 characters and
     * is cut to "telvenor_NumericWheelAd".
     */
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
