/*
 * Describes one registration field. Its code, type and title are fixed by the constructor. The
 * description and option list start empty, and callers fill them through the objects the getters
 * return. Each FieldType carries the HTML input type that its kind of field maps to.
 */
package app.useraccess;

import app.model2.LocaleEntry;

import java.util.ArrayList;

/**
 * A detail a user is asked for when registering: its code (the UserDetail code), title,
 * description, input type and, for a drop-down, its options (ListOption).
 */
public class InputField {

    /** The kind of input, with the type of the HTML input element that takes it. */
    public enum FieldType {
        TEXT("text"),
        NUMBER("number"),
        EMAIL_ADDRESS("email"),
        TELEPHONE_NUMBER("tel"),
        URL("url"),
        /**
         * A drop-down has no HTML input type, so its htmlType is the empty string; its choices are
         * held in the options list instead.
         */
        DROPDOWN_LIST("");

        private final String htmlType;

        FieldType(String htmlType) {
            this.htmlType = htmlType;
        }

        public String getHtmlType() {
            return htmlType;
        }
    }

    private final String code;
    private final FieldType type;
    private final LocaleEntry title;
    private final LocaleEntry description = new LocaleEntry();
    /**
     * getOptions hands out this same list, not a copy, so callers add choices to it directly.
     */
    private final ArrayList options = new ArrayList();

    public InputField(String code, FieldType type, LocaleEntry title) {
        this.code = code;
        this.type = type;
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public FieldType getType() {
        return type;
    }

    public LocaleEntry getTitle() {
        return title;
    }

    public LocaleEntry getDescription() {
        return description;
    }

    /**
     * Goes by LocaleEntry.isEmpty, so the description counts as present as soon as that entry
     * stops being empty.
     */
    public boolean hasDescription() {
        return !description.isEmpty();
    }

    public ArrayList getOptions() {
        return options;
    }
}
