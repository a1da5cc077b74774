/*
 * Declares the four callback sets a book viewer's host implements: navigation and touches, popup
 * links, the audio bar, and content events such as selection, annotations and search. The class
 * holds no state or behaviour of its own, only these interfaces. A host implements the interfaces
 * whose events it handles, and each event arrives as a single call carrying everything the host
 * needs.
 */
package app.reader;

import android.view.View;

import app.annotation.Annotation;
import app.lookup.LookupRequest;
import app.publication.StyleContext;
import app.model.SearchResult;
import app.popup.FootnotePopup;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.search.SearchMatch;
import app.search.TextRange;

/**
 * What the book viewer tells the activity: where the reader is, taps in the page's popups, the
 * audio bar, and the text the reader selects or searches.
 */
public class BaseViewerFragment {

    /**
     * Reports position changes, which come with the book and chapter, and touch gestures, which
     * come with no data; layout options and list items arrive as bare integers.
     */
    public interface NavigationListener {
        void onSelectionChanged(Publication book, Chapter chapter);

        void onBookDisplayed(Publication book);

        void onChromeRequested();

        void onDoubleTap();

        void onViewerTouched();

        void onLayoutOptionSelected(int option);

        void onItemSelected(int index);
    }

    /**
     * Note, footnote and cross-reference taps carry the collection, an index and the page's
     * StyleContext. Glossary taps carry no content, and image and history taps carry no
     * collection.
     */
    public interface PopupListener {
        void onNoteClicked(Bible collection, int index, StyleContext content);

        void onFootnoteClicked(Bible collection, int index, StyleContext content);

        void onCrossReferenceClicked(Bible collection, int index, StyleContext content);

        void onGlossaryClicked(Bible collection, int index);

        void onImageClicked(int index, StyleContext content);

        void onHistoryLinkClicked(int index, int verse);

        void onPopupReferenceClicked(Bible collection, Reference reference);

        /**
         * Asks the host to open a popup with ready text of the given kind, centered or not.
         */
        void showPopup(String text, FootnotePopup.Kind kind, boolean centered);
    }

    public interface AudioListener {
        void onAudioSpeedRequested();

        void onAudioTimerRequested();

        void onShowAudioSettingsMenu(View view);

        void onAudioOnlyModeChanged();
    }

    /**
     * Selection comes with the full location: collection, book, chapter and range. Search results
     * arrive one per call through onSearchResultFound, between the start and finish or cancel
     * calls.
     */
    public interface ContentListener {
        void onTextSelected(Bible collection, Publication book, Chapter chapter, TextRange range);

        void onAnnotationUpdated(Annotation annotation);

        void onAnnotationDeleted(Annotation annotation);

        void onAnnotationSelected(Annotation annotation);

        void onBookmarkRequested(Reference reference);

        void onShareAsImage(Reference reference, String text, String title);

        void onLookupRequested(LookupRequest request);

        void refreshSelection();

        void refreshText();

        void onSearchMatchSelected(SearchMatch match, String text);

        void onSearchResultFound(SearchResult result);

        void onSearchStarted();

        void onSearchFinished();

        void onSearchCancelled();

        void onSearchResultSelected(int index);
    }
}
