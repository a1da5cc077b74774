/*
 * Each constant holds a fixed label key, e.g. OK gives "Button_OK".
 */
package app.common;

/**
 * The fixed buttons a message dialog can show, each with the key of its localized label.
 */
public enum DialogButton {
    YES("Button_Yes"),
    NO("Button_No"),
    OK("Button_OK"),
    NO_THANKS("Button_No_Thanks");

    private final String labelKey;

    DialogButton(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getLabelKey() {
        return labelKey;
    }
}
