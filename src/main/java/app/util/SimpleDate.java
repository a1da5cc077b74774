/*
 * Captures the date once from a Calendar, so the fields stay fixed after creation; today() is the
 * only way to make one.
 */
package app.util;

import java.util.Calendar;

/**
 * A calendar day (year, month 1-12, day of the month) in the device's time zone.
 */
public class SimpleDate {
    private final int year;
    private final int month;
    private final int day;
    private final int dayOfYear;

    private SimpleDate(Calendar calendar) {
        this.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static SimpleDate today() {
        // Calendar.getInstance uses the device's default time zone and locale.
        return new SimpleDate(Calendar.getInstance());
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** 1 for the first of January. */
    public int getDayOfYear() {
        return dayOfYear;
    }
}
