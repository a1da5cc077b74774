/*
 * Base for content screens: gives lazy, cached access to the app's scripture reader and content
 * manager through the host app, and runs scripts in the screen's web view.
 */
package app.reader;

import app.audiobook.ui.ShareBaseFragment;
import app.main.ContentManager;
import app.main.ReaderApp;
import app.publication.ScriptureReader;

public class ContentFragment extends ShareBaseFragment {
    protected ScriptureReader bookSource;

    protected ScriptureReader getBookSource() {
        // Cached after the first non-null lookup; a null app leaves it null so a later call tries
        // again.
        if (bookSource == null) {
            ReaderApp appState = getAppState();
            bookSource = (appState != null) ? appState.getScriptureReader() : null;
        }
        return bookSource;
    }

    protected ReaderApp getAppState() {
        return (ReaderApp) getHostApp();
    }

    /** Runs a script in the screen's page. */
    protected void runScript(String script) {
        if (getWebView() != null) {
            getWebView().runJavaScript(script);
        }
    }

    protected ContentManager getDocumentTools() {
        ReaderApp app = getAppState();
        return (app != null) ? app.getContentManager() : null;
    }
}
