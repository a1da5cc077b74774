/*
 * A mutable record for one settings row, filled through setters after SettingList.addItem creates
 * it. The current value is a string for every kind: a checkbox stores "true" or "false", and a
 * list stores one of values. entries and values are parallel arrays matched by position.
 */
package app.settings;

/**
 * One entry of the settings screen: its kind, where it is listed, the preference key it stores,
 * its default, and for a list the labels with the values they stand for.
 */
public class SettingItem {
    private SettingType type;
    private String category;
    private String title;
    private String summary;
    private String key;
    private String defaultValue;
    /**
     * Read by isChecked only while value is null.
     */
    private boolean defaultChecked;
    /**
     * Null means unset; the settings page then shows no value text.
     */
    private String value;
    private String[] entries;
    private String[] values;

    public void setType(SettingType type) {
        this.type = type;
    }

    public SettingType getType() {
        return this.type;
    }

    /** A checkbox is checked when its value says so, else by default. */
    public boolean isChecked() {
        // parseBoolean is true only for "true", ignoring case, so a stored "yes" reads as
        // unchecked.
        return this.value != null ? Boolean.parseBoolean(this.value) : this.defaultChecked;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefaultChecked(boolean defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The labels shown for a list. */
    public String[] getEntries() {
        return this.entries;
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    /** The values stored for the labels, in the same order. */
    public String[] getValues() {
        return this.values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Another name for setValues; both fill the same array.
     */
    public void setEntryValues(String[] values) {
        setValues(values);
    }
}
