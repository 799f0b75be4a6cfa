/*
 * Holds the hour and minute of a reminder. Equality and hashing use only those two values, so the
 * object works as a key in sets and maps.
 */
package com.telvenor.ic.base.model;

/**
 * 提醒时间 (时:分), 按时和分比较
 */
public class AlarmTime {

    private int hour;
    private int minute;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlarmTime)) {
            return false;
        }
        AlarmTime other = (AlarmTime) o;
        return hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        // Minutes since midnight, e.g. 8:30 gives 510; the value is distinct for hours 0-23 and
        // minutes 0-59.
        return hour * 60 + minute;
    }
}
