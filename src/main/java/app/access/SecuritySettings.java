package app.access;

import app.model2.ExpiryPolicy;

/**
 * The security of the app: the PIN asked for before the content shows and the expiry policy.
 * The app definition leaves both off unless it sets them.
 */
public class SecuritySettings {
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

    /** True when a PIN is set or the app expires. */
    public boolean isEnabled() {
        return pin.length() > 0 || (expiry.isEnabled() && expiry.hasExpiry());
    }
}
