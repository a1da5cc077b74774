/*
 * Gives a fresh formatter per call, which parses and formats in the device's default time zone.
 */
package dates;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date format of the dates the app stores in its databases.
 */
public abstract class DateFormats {

    /** "yyyy-MM-dd HH:mm:ss" in US digits; a new instance each call, as SimpleDateFormat is not thread safe. */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
