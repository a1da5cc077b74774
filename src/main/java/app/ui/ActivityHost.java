/*
 * The part of an activity that its helpers may use. They can reach its root view, show a footnote
 * popup, and pass on the font or resource option chosen in the panel.
 */
package app.ui;

import android.view.View;

import app.panel.ResourceOption;
import app.popup.FootnotePopup;

/**
 * The activity as its helpers see it: its root view, short texts shown over it, and the choices
 * made in its text appearance panel.
 */
public interface ActivityHost {
    View getRootView();

    void showFootnote(String text, FootnotePopup.Kind kind);

    void onFontSelected(String collectionId, String font);

    void onResourceOptionSelected(ResourceOption option);
}
