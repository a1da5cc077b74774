package app.ui;

import android.view.View;

import app.popup.FootnotePopup;

/**
 * The activity as its helpers see it: its root view, and short texts shown over it.
 */
public interface ActivityHost {
    View getRootView();

    void showFootnote(String text, FootnotePopup.Kind kind);
}
