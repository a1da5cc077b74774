package app.model2;

import app.util.StringUtils;

public class Feature {
    private String key;
    private String value;

    public Feature(String str, String str2) {
        this.key = str;
        this.value = str2;
    }

    /**
     * Only "true" ignores case; "1", "on" and "yes" must match exactly, so "ON" is false. value
     * must be non-null here.
     */
    public boolean isTrue() {
        return this.value.equalsIgnoreCase("true") || this.value.equals("1") || this.value.equals("on") || this.value.equals("yes");
    }

    /**
     * Null, empty or unparsable values yield 0.0f instead of an exception.
     */
    public float getFloat() {
        if (StringUtils.isNotEmpty(this.value)) {
            try {
                return Float.parseFloat(this.value);
            } catch (NumberFormatException unused) {
            }
        }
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

    /**
     * Writes "true" or "false", which isTrue reads back correctly.
     */
    public void setBool(boolean z) {
        this.value = z ? "true" : "false";
    }

    public void setFloat(float f) {
        this.value = String.valueOf(f);
    }

    public void setInt(int i) {
        this.value = Integer.toString(i);
    }

    public void setValue(String str) {
        this.value = str;
    }
}
