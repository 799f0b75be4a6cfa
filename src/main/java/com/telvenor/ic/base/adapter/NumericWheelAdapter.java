/*
 * Supplies a wheel with the integers from minValue to maxValue inclusive, each formatted by the
 * given pattern with an English locale, so the digits do not depend on the device locale.
 */
package com.telvenor.ic.base.adapter;

import java.util.Locale;

/**
 * Wheel adapter for the numbers minValue to maxValue, formatted with format.
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    /**
     * @param format a String.format pattern, e.g. "%02d"
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive, e.g. 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        // An index outside the range gives null instead of throwing.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return String.format(Locale.ENGLISH, format, minValue + index);
    }

    @Override
    public int getMaximumLength() {
        // Only the first and last items are compared, e.g. 0 to 59 with "%d" gives max(1, 2) = 2.
        return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
    }
}
