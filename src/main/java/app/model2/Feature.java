/*
 * A named setting whose value is kept as a string and read back as a boolean, float or int; the
 * typed setters write strings that those readers accept.
 */
package app.model2;

import app.util.StringUtils;

public class Feature {
    private String key;
    private String value;

    public Feature(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public boolean isTrue() {
        // Only "true" ignores case; "1", "on" and "yes" must match exactly, so "Yes" reads as
        // false. A null value throws NullPointerException.
        return this.value.equalsIgnoreCase("true") || this.value.equals("1") || this.value.equals("on") || this.value.equals("yes");
    }

    public float getFloat() {
        if (StringUtils.isNotEmpty(this.value)) {
            try {
                return Float.parseFloat(this.value);
            } catch (NumberFormatException unused) {
            }
        }
        // Text that Float.parseFloat rejects gives 0.0f instead of throwing.
        return 0.0f;
    }

    public int getInt() {
        return StringUtils.parseInt(this.value, 0);
    }

    public String getName() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setBool(boolean value) {
        this.value = value ? "true" : "false";
    }

    public void setFloat(float value) {
        this.value = String.valueOf(value);
    }

    public void setInt(int value) {
        this.value = Integer.toString(value);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
