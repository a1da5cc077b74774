/*
 * Gives dialog fragments lazy access to the app's scripture reader and download manager through
 * the application object. The reader is cached after the first non-null lookup; while the app is
 * null it stays null and is looked up again on the next call.
 */
package app.reader;

import app.audiobook.ui.DialogBaseFragment;
import app.main.ReaderApp;
import app.publication.ScriptureReader;
import audio.download.DownloadManager;

public abstract class BaseDocumentFragment extends DialogBaseFragment {
    private ScriptureReader bookSource;

    DownloadManager getPageStore() {
        ReaderApp app = getAppState();
        return (app != null) ? app.getDownloadManager() : null;
    }

    protected ScriptureReader getBookSource() {
        if (bookSource == null) {
            bookSource = (getAppState() != null) ? getAppState().getScriptureReader() : null;
        }
        return bookSource;
    }

    protected ReaderApp getAppState() {
        return (ReaderApp)getActivity().getApplicationContext();
    }
}
