package app.presenter;

import android.content.Context;

import app.model.PresenterContract;
import app.publication.ScriptureReader;

/**
 * The application's presenter: it reports what the app saves and downloads.
 */
public class EditorPresenter implements PresenterContract {
    private final Context context;
    private final ScriptureReader reader;

    public EditorPresenter(Context context, ScriptureReader reader) {
        this.context = context;
        this.reader = reader;
    }
}
