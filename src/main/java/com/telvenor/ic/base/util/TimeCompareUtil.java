/*
 * Tells whether an H:mm time string falls later today than the current wall-clock minute.
 */
package com.telvenor.ic.base.util;

import java.util.Calendar;

public class TimeCompareUtil {
	public static boolean isLaterThanNow(String time) {
		String[] times = time.split(":");
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		if (Integer.valueOf(times[0]) < hour) {
			return false;
		} else if (Integer.valueOf(times[0]) == hour) {
			// Same hour: at 14:30 now, "14:30" gives false and "14:31" true.
			if (Integer.valueOf(times[1])<=min) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
}
