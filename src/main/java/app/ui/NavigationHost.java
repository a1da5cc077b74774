/*
 * Callbacks that move the main screen, either to a chapter, a verse range or a reference, or to
 * the layout, search, full screen or contents view.
 */
package app.ui;

import app.publication.Publication;
import app.publication.Reference;

/**
 * Moves the main screen to another place in the library.
 */
public interface NavigationHost {
    void onChapterRangeSelected(int chapterNumber, int verse);

    void onSelectRange(Publication book, int chapterNumber, int verse);

    void onChapterSelected(int chapterNumber);

    void onReferenceSelected(Reference reference);

    void onUpPressed();

    void showLayout();

    void showSearchFor(String text);

    void enterFullScreen();

    void onShowContents();

    void onContentsRequested();
}
