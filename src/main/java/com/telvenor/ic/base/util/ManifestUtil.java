/*
 * Looks up a string meta-data value of this application's manifest entry by key, through the
 * PackageManager.
 */
package com.telvenor.ic.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's meta-data values from the manifest.
 */
public class ManifestUtil {

    private static final String TAG = LogUtil.makeLogTag(ManifestUtil.class);

    public static String getString(Context context, String key) {
        // Stays null when the package lookup fails, when the manifest has no meta-data, or when
        // the key is absent or not a string.
        String value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                value = info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and not thrown, so callers only ever see null.
            LogUtil.e(TAG, e.getMessage());
        }
        return value;
    }
}
