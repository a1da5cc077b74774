/*
 * The four actions a dialog button can report back, signing out among them.
 */
package app.model2;

/**
 * DialogAction — a button action of a progress or confirmation dialog.
 */
public enum DialogAction {
    YES,
    NO,
    CANCEL,
    SIGN_OUT
}
