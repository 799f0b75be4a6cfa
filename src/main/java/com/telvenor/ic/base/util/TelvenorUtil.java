/*
 * Gathers small helpers used across the app: access to the application's shared image cache and
 * executor, a device identifier, relative time labels, a running-service check and a trim of URL
 * strings.
 */
package com.telvenor.ic.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.image.ImageCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * app中用到的一些常用功能
 */
public class TelvenorUtil {
    /**
     * No instances are made; every member is static.
     */
    private TelvenorUtil() {
    }

    /**
     * 从{@link Context}中获取{@link TelvenorApplication}实例
     *
     * @return TelvenorApplication
     */
    public static TelvenorApplication getTelvenorApplication(Context context) {
        // The cast holds only when the app's application class is TelvenorApplication.
        return (TelvenorApplication) context.getApplicationContext();
    }

    /**
     * 从{@link Context}中获取ImageCache实例
     *
     * @return ImageCache
     */
    public static ImageCache getImageCache(Context context) {
        return getTelvenorApplication(context).getImageCache();
    }

    public static ExecutorService getExecutor(Context context) {
        return getTelvenorApplication(context).getExecutor();
    }

    /**
     * 获取IMEI
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        // When the telephony id is null or empty, a UUID from DeviceUuidFactory is used instead.
        if (TextUtils.isEmpty(imei)) {
            imei = new DeviceUuidFactory(context).getDeviceUuid();
        }
        return imei;
    }

    /**
     * 取相对的时间之前多久
     */
    public static String getTimeStr(Date date) {
        String returnStr = "";
        Date today = new Date();

        // between is the age in milliseconds, and dif counts the whole days in it. Anything under
        // 24 hours stays in the relative branch, so 90,000 ms gives 1 followed by the minutes
        // suffix.
        long between = today.getTime() - date.getTime();
        today.setHours(23);
        today.setMinutes(59);
        today.setSeconds(59);

        long dif = between / (24 * 60 * 60 * 1000);

        if (dif == 0) {
            if (between < 1 * 60 * 1000) {

                long l = between / (1000);

                returnStr = l + "秒前";
            } else if (between < 1 * 60 * 60 * 1000) {

                long l = between / (1 * 60 * 1000);

                returnStr = l + "分钟前";
            } else {

                long l = between / (1 * 60 * 60 * 1000);

                returnStr = l + "小时前";
            }
        } else {
            // Older dates show month, day and 24-hour time, without the year.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
            returnStr = sdf.format(date);

        }
        return returnStr;
    }

    public static String getTimeStr(long date) {
        return getTimeStr(new Date(date));
    }

    public static boolean isServiceRunning(Context context, String servicename) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // The name must be the fully qualified class name, as ComponentName.getClassName
            // returns it.
            if (servicename.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String formatName(String url) {
        if (url == null || "".equals(url)) {
            return url;
        }
        // The result starts five characters past the start of the last .com, skipping it and the
        // following character, and ends before the first ! or at the end; with no .com the input
        // is returned unchanged.
        int st = url.lastIndexOf(".com");
        if (st > 0) {
            st = Math.min(st + 5, url.length());
        }
        int et = -1;
        if (st != -1) {
            et = url.indexOf("!");
            if (et == -1) {
                et = url.length();
            }
        }
        if (st != -1) {
            url = url.substring(st, et);
        }
        return url;

    }

}
