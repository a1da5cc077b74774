/*
 * Compares days through Calendar: both dates are read in the default time zone and compared by
 * year and by day of the year. Yesterday is worked out by stepping a Calendar back one day before
 * the same comparison.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers; days are compared in the device's time zone.
 */
public abstract class DateUtils {

    public static Date now() {
        return new Date();
    }

    /** True when both dates fall on the same calendar day; false when either is null. */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // The year is compared too, so the same day of the year in different years does not match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, now());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so on 1 January this gives 31 December of
        // the year before; a null date still gives false.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }
}
