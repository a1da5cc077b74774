/*
 * Checks expiry by a day count from a start and by a fixed end date, straight on ExpiryPolicy and
 * through SecuritySettings reading the same policy from string values.
 */
package app.model2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** ExpiryPolicy decides expiry by a number of days from the start, or by a fixed date. */
public class ExpiryPolicyTest {

    /**
     * GregorianCalendar months are zero-based, so month 0 is the first month; every day is taken
     * at 9:00 so all gaps are whole days.
     */
    private static Calendar day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 9, 0);
    }

    @Test
    public void expiresAfterTheDayLimit() {
        ExpiryPolicy policy = new ExpiryPolicy();
        policy.setExpiryType(ExpiryType.fromKey("days"));
        policy.setTimeLimitDays(30);
        assertTrue(policy.hasExpiry());
        // Exactly 30 days after the start is still inside the limit; the next check at 31 days is
        // past it.
        assertFalse(policy.isExpired(day(2024, 0, 1), day(2024, 0, 31)));
        assertTrue(policy.isExpired(day(2024, 0, 1), day(2024, 1, 1)));
    }

    @Test
    public void expiresAfterTheDate() {
        ExpiryPolicy policy = new ExpiryPolicy();
        policy.setExpiryType(ExpiryType.fromKey("date"));
        policy.setExpiryDate(day(2024, 5, 30));
        // The day before the expiry date is not expired; the next check is one day past it.
        assertFalse(policy.isExpired(day(2024, 0, 1), day(2024, 5, 29)));
        assertTrue(policy.isExpired(day(2024, 0, 1), day(2024, 6, 1)));
    }

    @Test
    public void neverExpiresWithoutAType() {
        ExpiryPolicy policy = new ExpiryPolicy();
        // A new policy has no type, so it never expires however far apart the two days are.
        assertFalse(policy.hasExpiry());
        assertFalse(policy.isExpired(day(2000, 0, 1), day(2030, 0, 1)));
    }

    @Test
    public void theSecuritySettingsReadThePolicyByDaysAndByDate() {
        app.access.SecuritySettings security = new app.access.SecuritySettings();
        security.setValue("expiry-type", "days");
        security.setValue("expiry-days", "10");
        // Setting an expiry type is enough to turn the security settings on.
        assertTrue(security.isEnabled());
        // With a 10-day limit, 10 days after the start is allowed and 11 days is expired.
        assertFalse(security.getExpiry().isExpired(day(2024, 0, 1), day(2024, 0, 11)));
        assertTrue(security.getExpiry().isExpired(day(2024, 0, 1), day(2024, 0, 12)));
        security.setValue("expiry-type", "date");
        // The settings string uses one-based months, unlike the calendar helper's zero-based ones.
        security.setValue("expiry-date", "2024-06-30");
        assertTrue(security.getExpiry().isExpired(day(2024, 0, 1), day(2024, 6, 1)));
    }
}
