/*
 * Collects the app's PIN and expiry policy from key-value settings and reports whether either is
 * active. setValue routes each known key to the PIN or to the one ExpiryPolicy this object owns;
 * unknown keys are ignored.
 */
package app.access;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.model2.ExpiryPolicy;
import app.model2.ExpiryType;

/**
 * The security of the app: the PIN asked for before the content shows and the expiry policy.
 * The app definition leaves both off unless it sets them.
 */
public class SecuritySettings {
    /**
     * Empty, never null, means no PIN; isEnabled tests its length.
     */
    private String pin = "";
    private final ExpiryPolicy expiry = new ExpiryPolicy();

    public String getPin() {
        return pin;
    }

    /** Null clears the PIN. */
    public void setPin(String pin) {
        this.pin = pin != null ? pin : "";
    }

    public ExpiryPolicy getExpiry() {
        return expiry;
    }

    /**
     * A setting of the app definition's security section: "pin", "expiry-type" (none, days,
     * date), "expiry-days", "expiry-date" (yyyy-MM-dd) and "expiry-message".
     */
    public void setValue(String key, String value) {
        if (key.equals("pin")) {
            setPin(value);
        } else if (key.equals("expiry-type")) {
            ExpiryType type = ExpiryType.fromKey(value);
            // An unrecognised expiry type turns expiry off instead of keeping the previous type.
            expiry.setExpiryType(type != null ? type : ExpiryType.NONE);
        } else if (key.equals("expiry-days")) {
            // The value is trimmed; a non-numeric one throws NumberFormatException to the caller.
            expiry.setTimeLimitDays(Integer.parseInt(value.trim()));
        } else if (key.equals("expiry-date")) {
            try {
                Calendar date = Calendar.getInstance();
                date.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value));
                expiry.setExpiryDate(date);
            } catch (ParseException e) {
                // A date that does not parse turns expiry off instead of keeping an invalid date.
                expiry.setExpiryType(ExpiryType.NONE);
            }
        } else if (key.equals("expiry-message")) {
            expiry.setMessage(value);
        }
    }

    /** True when a PIN is set or the app expires. */
    public boolean isEnabled() {
        // Expiry counts only when the policy is both enabled and has an expiry.
        return pin.length() > 0 || (expiry.isEnabled() && expiry.hasExpiry());
    }
}
