/*
 * Decides expiry by one of two rules chosen by the stored ExpiryType: a day limit counted from a
 * start date, or a fixed expiry date. isExpired takes the start as its first calendar and the
 * moment to test as its second; NONE never expires. The enabled flag, label and message are only
 * stored and returned.
 */
package app.model2;

import java.util.Calendar;

public class ExpiryPolicy {
    private ExpiryType expiryType = ExpiryType.NONE;
    private boolean enabled = true;
    private int timeLimitDays = 30;
    private Calendar expiryDate;
    private String label;
    private String message = "";

    /**
     * Steps a clone of the first date forward one day (Calendar field 5, the day of month) until
     * it is no longer before the second, so a partial day counts whole: 09:00 to the next day's
     * 10:00 gives 2. The result is 0 when the second is not after the first.
     */
    public static long daysBetween(Calendar calendar, Calendar calendar2) {
        Calendar calendar3 = (Calendar) calendar.clone();
        long j = 0;
        while (calendar3.before(calendar2)) {
            calendar3.add(5, 1);
            j++;
        }
        return j;
    }

    public boolean hasExpiry() {
        return this.expiryType != ExpiryType.NONE;
    }

    public String getLabel() {
        return this.label;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isExpired(Calendar calendar, Calendar calendar2) {
        switch (this.expiryType) {
            case TIME_LIMIT_DAYS:
                // Strictly more than the limit: with 30 days, a count of 30 is not expired and 31
                // is.
                return daysBetween(calendar, calendar2) > ((long) this.timeLimitDays);
            case EXPIRY_DATE:
                // Strictly after, so a test time equal to the expiry date is not expired.
                return calendar2.after(this.expiryDate);
            default:
                return false;
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setExpiryDate(Calendar calendar) {
        this.expiryDate = calendar;
    }

    public void setExpiryType(ExpiryType expiryType) {
        this.expiryType = expiryType;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setMessage(String str) {
        // Null becomes "", so getMessage never returns null.
        if (str == null) {
            str = "";
        }
        this.message = str;
    }

    public void setTimeLimitDays(int i) {
        this.timeLimitDays = i;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }
}
