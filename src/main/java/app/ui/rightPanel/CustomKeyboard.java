/*
 * An in-app keyboard creates the EditText fields it types into and reports what is typed to the
 * one listener set on it.
 */
package app.ui.rightPanel;

import android.content.Context;
import android.widget.EditText;

/** A keyboard of the app's own (e.g. Keyman) that types into fields it creates. */
public interface CustomKeyboard {
    EditText createEditText(Context context);

    void setInputListener(InputListener listener);
}
