/*
 * Holds what a ProgressDialog needs. The title and message are fixed at construction, while the
 * style, the action and button lists, the check label and the listener may change afterwards.
 * ProgressDialog reads these when it builds its dialog and reads the listener again on each press.
 */
package app.audiobook.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.common.DialogButton;
import app.model2.DialogAction;
import app.model2.ProgressStyle;

/**
 * What a ProgressDialog shows: a title, a message, an optional progress bar, the buttons (actions
 * in the order they were added, or fixed yes/no/ok buttons) and the listener told of clicks.
 */
public class ProgressDialogSpec {
    private final String title;
    private final String message;
    private ProgressStyle style;
    /**
     * Always the same list instance; the setters clear and refill it, so a list returned by
     * getActions reflects later setActions or setYesNo calls.
     */
    private final List<DialogAction> actions = new ArrayList<>();
    private final List<DialogButton> buttons = new ArrayList<>();
    private DialogListener listener;
    private String checkboxText;

    public ProgressDialogSpec(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ProgressStyle getStyle() {
        return style;
    }

    public void setStyle(ProgressStyle style) {
        this.style = style;
    }

    /**
     * Same as setStyle.
     */
    public void setProgressStyle(ProgressStyle style) {
        setStyle(style);
    }

    /** The action buttons, in the order they show; callers may add to it. */
    public List<DialogAction> getActions() {
        return actions;
    }

    public void setActions(Collection<DialogAction> newActions) {
        // The list is cleared before newActions is read, so passing a null collection leaves it
        // empty when addAll throws.
        actions.clear();
        actions.addAll(newActions);
    }

    /** Yes and No as actions. */
    public void setYesNo() {
        // Only the actions are replaced; fixed buttons already set stay, but ProgressDialog
        // ignores them while any actions are present.
        actions.clear();
        actions.add(DialogAction.YES);
        actions.add(DialogAction.NO);
    }

    public List<DialogButton> getButtons() {
        return buttons;
    }

    public void setButtons(Collection<DialogButton> newButtons) {
        buttons.clear();
        buttons.addAll(newButtons);
    }

    /** Yes and No as fixed buttons. */
    public void useYesNoButtons() {
        // These show only while the action list is empty.
        buttons.clear();
        buttons.add(DialogButton.YES);
        buttons.add(DialogButton.NO);
    }

    /** The label of a check option under the message (its changes go to onOptionChanged), or null. */
    public String getCheckboxText() {
        return checkboxText;
    }

    public void setCheckboxText(String checkboxText) {
        this.checkboxText = checkboxText;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
