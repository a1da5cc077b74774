/*
 * Pairs a label, filled through the LocaleEntry that getLabel returns, with an optional value; a
 * null or empty value means none was given.
 */
package app.useraccess;

import app.model2.LocaleEntry;
import app.util.StringUtils;

/**
 * A choice of a drop-down user detail: its label and, when it differs from the label, the value
 * sent for it.
 */
public class ListOption {

    private final LocaleEntry label = new LocaleEntry();
    private String value;

    public LocaleEntry getLabel() {
        return label;
    }

    public boolean hasValue() {
        return StringUtils.isNotEmpty(value);
    }

    public String getValue() {
        return value;
    }
}
