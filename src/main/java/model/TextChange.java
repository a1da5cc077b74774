/*
 * Holds one find text and its replacement, both fixed at construction, together with names by
 * language in a LocaleEntry. Callers fill the names through getNames, and hasNames reports whether
 * any have been added. enabled starts as true.
 */
package model;

import app.model2.LocaleEntry;

/**
 * One find-and-replace change applied to text, with optional names for it by language.
 */
public class TextChange {
    private final String find;
    private final String replace;
    private boolean enabled = true;
    private final LocaleEntry names = new LocaleEntry();

    public TextChange(String find, String replace) {
        this.find = find;
        this.replace = replace;
    }

    public String getFind() {
        return this.find;
    }

    public String getReplace() {
        return this.replace;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasNames() {
        return !this.names.isEmpty();
    }

    public LocaleEntry getNames() {
        return this.names;
    }
}
