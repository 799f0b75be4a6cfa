/*
 * Converts between Date objects and yyyyMMdd strings, the same day format AlarmReceiver uses for
 * its finished-today check.
 */
package com.telvenor.ic.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

    private static final String TAG = LogUtil.makeLogTag(DateUtil.class);

    /**
     * Returns null, after logging, when the text does not parse as yyyyMMdd.
     */
    public static Date StringToDate(String date) {
        Date toDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        try {
            toDate = dateFormat.parse(date);
        } catch (ParseException e) {
            LogUtil.e(TAG, e.toString());
        }
        return toDate;
    }

    public static String getTomorrowDate() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Adding one DATE rolls over month and year ends, so the string is always the following
        // calendar day.
        calendar.add(Calendar.DATE, 1);
        date = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String time = sdf.format(date);
        return time;
    }
}
