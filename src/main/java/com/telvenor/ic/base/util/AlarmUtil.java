/*
 * Schedules and cancels the alarms that AlarmReceiver handles. Each treatment gets a daily
 * repeating RTC_WAKEUP alarm whose intent data is treatment:<id>. setAlarm registers one,
 * setAllAlarm re-registers all stored treatments from the DAO, and cancelNotify and
 * cancelAllNotify rebuild the same intent to cancel them. Reminder times are stored as text,
 * parsed by getDoTime and written back by formatTime. setWarningNotification adds three one-shot
 * alarms whose data carries the codes AlarmReceiver maps to its warning strings.
 */
package com.telvenor.ic.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.model.AlarmTime;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.receiver.AlarmReceiver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * 关于定时器的工具类
 */
public class AlarmUtil {

    /**
     * These are the action strings AlarmReceiver compares to choose between treatment handling and
     * warning handling.
     */
    public static final String ACTION_TREATMENT = "IC_TREATMENT";

    public static final String ACTION_WARNING = "IC_WARNING";

    private static final String TAG = LogUtil.makeLogTag(AlarmUtil.class);

    /**
     * 疾病 方案 设置定时器
     */
    public static void setAlarm(Context context, AlarmTime alarmTime, String treatmentId) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // A time equal to or earlier than the current minute moves to tomorrow: at 14:30, an alarm
        // of 14:30 or 9:00 first fires tomorrow, while 15:00 fires today.
        if (alarmTime.getHour() < nowHour || (alarmTime.getHour() == nowHour && alarmTime.getMinute() <= nowMinute)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Setting the hour and minute after the day shift keeps the new date, and zeroing seconds
        // and milliseconds makes the alarm fire on the minute.
        c.set(Calendar.HOUR_OF_DAY, alarmTime.getHour());
        c.set(Calendar.MINUTE, alarmTime.getMinute());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_TREATMENT);
        Uri uri = Uri.parse("treatment:" + treatmentId);
        intent.setData(uri);
        // PendingIntents with the same action, data and component match each other, so the
        // per-treatment URI keeps one alarm per treatment, and cancelNotify can cancel it by
        // building the same intent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // INTERVAL_DAY repeats the alarm every day from that first time until cancelNotify or
        // cancelAllNotify cancels it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    /**
     * 通过字符串 转换 时间 为 alarmTime
     */
    public static AlarmTime getDoTime(String doTime) {
        // Spaces are removed first, so ' 8 : 05 ' parses to hour 8, minute 5; text with no colon
        // returns the AlarmTime without setting its fields.
        String s = doTime.replace(" ", "");
        AlarmTime al = new AlarmTime();
        if (s.contains(":")) {
            String time[] = s.split(":");
            if (time.length > 0) {
                al.setHour(Integer.valueOf(time[0]));
                al.setMinute(Integer.valueOf(time[1]));
            }
        }
        return al;
    }

    /**
     * 通过aramTime 转换 时间 为字符串
     */
    public static String formatTime(AlarmTime al) {
        // Only the minute is zero-padded: hour 8, minute 5 gives 8:05, and a null AlarmTime gives
        // null.
        String time = null;
        if (al != null) {
            String minute = "" + al.getMinute();
            if (al.getMinute() < 10) {
                minute = "0" + al.getMinute();
            }
            time = al.getHour() + ":" + minute;
        }
        return time;
    }

    /**
     * 取消某个疾病方案的 定时器
     */
    public static void cancelNotify(Context context, String treatmentId) {
        // The intent must be built exactly like the one in setAlarm, with the same action, data
        // and receiver, for cancel to find the registered PendingIntent.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_TREATMENT);
        Uri uri = Uri.parse("treatment:" + treatmentId);
        intent.setData(uri);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * 恢复 当前 用户的疾病 方案 定时器
     */
    public static void setAllAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        TelvenorApplication application = TelvenorApplication.getInstance();
        try {
            // Each stored treatment gets the same first-time calculation and daily repeat as
            // setAlarm, so calling this again replaces alarms rather than duplicating them.
            List<MyTreatment> myTreatments = application.myTreatmentDao.queryForAll();
            for (MyTreatment t : myTreatments) {
                AlarmTime alarmTime = getDoTime(t.doTime);
                Calendar c = Calendar.getInstance();
                int nowHour = c.get(Calendar.HOUR_OF_DAY);
                int nowMinute = c.get(Calendar.MINUTE);

                if (alarmTime.getHour() < nowHour || (alarmTime.getHour() == nowHour && alarmTime.getMinute() <= nowMinute)) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
                c.set(Calendar.HOUR_OF_DAY, alarmTime.getHour());
                c.set(Calendar.MINUTE, alarmTime.getMinute());
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(ACTION_TREATMENT);
                Uri uri = Uri.parse("treatment:" + t.treatmentID);
                intent.setData(uri);
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

                am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);

            }

        } catch (SQLException e) {
            // A failed query is only logged, and no alarm is registered.
            LogUtil.e(TAG, e.getMessage());
        }

    }

    /**
     * Cancels the alarm of every stored treatment, matching intents the same way as cancelNotify.
     */
    public static void cancelAllNotify(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        TelvenorApplication application = TelvenorApplication.getInstance();
        try {
            // Only treatments still in the table are cancelled, so this must run before their rows
            // are removed.
            List<MyTreatment> myTreatments = application.myTreatmentDao.queryForAll();
            for (MyTreatment t : myTreatments) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(ACTION_TREATMENT);
                Uri uri = Uri.parse("treatment:" + t.treatmentID);
                intent.setData(uri);
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
                am.cancel(sender);
            }

        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }

    }

    /**
     * 设置部分 日常提醒 提醒用户
     */
    public static void setWarningNotification(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        // Trace: the first alarm is set for 22:00 two days from now, the next one four days after
        // that and the last one a day later, so six and seven days from now; seconds and
        // milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        Intent intent3 = new Intent(context, AlarmReceiver.class);
        intent3.setAction(ACTION_WARNING);
        Uri uri3 = Uri.parse("warning:3");
        intent3.setData(uri3);
        // Request code 0 is shared, but the distinct warning URIs keep the three PendingIntents
        // separate, and am.set fires each one once.
        PendingIntent sender3 = PendingIntent.getBroadcast(context, 0, intent3, 0);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender3);
        calendar.add(Calendar.DAY_OF_YEAR, 4);
        Intent intent6 = new Intent(context, AlarmReceiver.class);
        intent6.setAction(ACTION_WARNING);
        Uri uri6 = Uri.parse("warning:6");
        intent6.setData(uri6);
        PendingIntent sender6 = PendingIntent.getBroadcast(context, 0, intent6, 0);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender6);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Intent intent7 = new Intent(context, AlarmReceiver.class);
        intent7.setAction(ACTION_WARNING);
        Uri uri7 = Uri.parse("warning:7");
        intent7.setData(uri7);
        PendingIntent sender7 = PendingIntent.getBroadcast(context, 0, intent7, 0);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender7);
        
        

    }

}
