/*
 * Holds one checked flag, false until set; WebBridge reads it for the page script.
 */
package web;

/** One checkbox of a collection's web page (a channel the reader follows or not). */
public class CheckboxState {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
