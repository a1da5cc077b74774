/*
 * A single callback that receives each piece of text typed.
 */
package app.ui.rightPanel;

/** Text typed on a custom (on-screen) keyboard of the app, for the field it types into. */
public interface InputListener {
    void onTextInput(String text);
}
