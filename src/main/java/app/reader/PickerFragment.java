/*
 * Declares host callbacks for a chapter tap, either as a ChapterItem or as a bare number.
 */
package app.reader;

import app.model.ChapterItem;

/**
 * The chapters of the book on show; a tap opens the chapter.
 */
public class PickerFragment {
    public interface Listener {
        void onChapterItemSelected(ChapterItem item);

        void onChapterSelected(int chapterNumber);
    }
}
