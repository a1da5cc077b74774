/*
 * Gives dialogs access to the application object and the ScriptureReader library it holds. Every
 * lookup goes through the current activity, so each one returns null once the dialog is detached.
 */
package app.audiobook.ui;

import androidx.fragment.app.DialogFragment;

import app.main.AiAppBase;
import app.publication.ScriptureReader;
import app.ui.AppHost;

/**
 * Base of the app's dialogs: it reaches the application, its library (the app definition, its
 * books and settings) and the settings list the setting pickers edit.
 */
public abstract class DialogBaseFragment extends DialogFragment {
    /** The application; null while the dialog has no activity. */
    protected AppHost getAppActivity() {
        return getActivity() != null ? (AppHost) getActivity().getApplicationContext() : null;
    }

    /** The library the app shows; null while the dialog has no activity. */
    protected ScriptureReader getAppLibrary() {
        AppHost app = getAppActivity();
        // An application that is not an AiAppBase holds no library here, so the result is null.
        return app instanceof AiAppBase ? ((AiAppBase) app).getScriptureReader() : null;
    }

    /** The library, which holds the list of settings the user can change. */
    protected ScriptureReader getSettingsConfig() {
        return getAppLibrary();
    }
}
