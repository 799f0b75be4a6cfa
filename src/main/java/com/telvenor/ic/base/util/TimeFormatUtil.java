/*
 * Maps an hour string to a Chinese time-of-day label and formats dates as timestamps with a zone
 * offset.
 */
package com.telvenor.ic.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtil {

	public static final String LABEL_MIDNIGHT = "凌晨";
	public static final String LABEL_DAWN = "早晨";
	public static final String LABEL_MORNING = "上午";
	public static final String LABEL_AFTERNOON = "下午";
	public static final String LABEL_EVENING = "晚间";

	public static String getLabelByTime(String time) {
		int splitPos = time.indexOf(":");
		// Hours 0–6, 7–10, 11–12, 13–18 and 19–23 pick the five labels; "09:15" gives LABEL_DAWN,
		// while no colon, a leading colon or another hour gives an empty string.
		if (splitPos > 0) {
			int timeHour = Integer.valueOf(time.substring(0, splitPos));
			if (timeHour >= 0 && timeHour <= 6) {
				return LABEL_MIDNIGHT;
			}
			if (timeHour > 6 && timeHour <= 10) {
				return LABEL_DAWN;
			}
			if (timeHour > 10 && timeHour <= 12) {
				return LABEL_MORNING;
			}
			if (timeHour > 12 && timeHour <= 18) {
				return LABEL_AFTERNOON;
			}
			if (timeHour > 18 && timeHour <= 23) {
				return LABEL_EVENING;
			}
		}
		return "";
	}

	public static String formatTime(Date date) {
		// A new formatter per call, in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);
		String result = dateFormat.format(date);
		return result;
	}
}
