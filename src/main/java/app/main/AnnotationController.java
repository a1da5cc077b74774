/*
 * Connects the main activity's annotation screens to AnnotationStorage: the list screens are shown
 * as fragments under one tag, and the note editor under another. Opening the editor records the
 * note as the library's current note and keeps its collection, book and chapter in static fields.
 * saveNote or deleteSelected then read these back, write or delete through storage, invalidate the
 * chapter and go back, so showNoteEditor must run before either. Each storage call makes a new
 * AnnotationStorage on the activity's library.
 */
package app.main;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import java.util.Date;

import app.adapters.AnnotationSortAdapter;
import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.reader.AnnotationsFragment;
import app.reader.NoteFragment;
import app.search.TextRange;
import search.SelectedElementList;

/**
 * The main screen's bookmarks, highlights and notes: the list screens (60 bookmarks, 61
 * highlights, 62 notes), adding a bookmark, and opening the passage of an annotation.
 */
public class AnnotationController {
    /**
     * Fragment tag of the list screen; refreshList, share and showSortOptions find the list by it.
     */
    private static final String TAG = "Annotations";

    private static final String NOTE_TAG = "Note";

    private final MainActivity activity;
    private TextRange selection;
    // the place of the note being written outlasts a rotation (the activity and this are made again)
    private static Bible noteCollection;
    private static Publication noteBook;
    private static Chapter noteChapter;

    public AnnotationController(MainActivity activity) {
        this.activity = activity;
    }

    private AnnotationStorage getStorage() {
        return new AnnotationStorage(activity, activity.getLibrary());
    }

    private AnnotationsFragment getListFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        return fragment instanceof AnnotationsFragment ? (AnnotationsFragment) fragment : null;
    }

    /**
     * The fragment is shown first and the screen type set next, and the action bar is updated last
     * so that it reflects the new screen.
     */
    private void showList(AnnotationType type, int screenType) {
        activity.showFragment(AnnotationsFragment.newInstance(type), TAG);
        activity.setScreenType(screenType);
        activity.updateActionBar();
    }

    public void showBookmarks() {
        showList(AnnotationType.BOOKMARK, 60);
    }

    public void showHighlights() {
        showList(AnnotationType.HIGHLIGHT, 61);
    }

    public void showNotes() {
        showList(AnnotationType.NOTE, 62);
    }

    /** Bookmarks the passage in the chapter on show. */
    public void addBookmark(Reference reference) {
        Bible collection = activity.getLibrary().getCurrentCollection();
        // Here getCurrentChapter yields the book and getCurrentPage the chapter. The chapter may
        // be null and is passed on as it is, and storage then records chapter 0.
        Publication book = activity.getLibrary().getCurrentChapter();
        Chapter chapter = activity.getLibrary().getCurrentPage();
        if (collection != null && book != null && reference != null) {
            // The element id is "v" plus the verse: verse 16 gives "v16", which AnnotationStorage
            // reads back as verse 16.
            Annotation annotation = new Annotation(AnnotationType.BOOKMARK, "v" + reference.getVerse(), new Date());
            annotation.setReference(reference);
            getStorage().addAnnotation(collection, book, chapter, annotation);
        }
    }

    /** The text the reader selected in the viewer, for the next annotation. */
    public void onTextSelected(Bible collection, Publication book, Chapter chapter, TextRange range) {
        // Only the range is kept; the collection, book and chapter passed with it are dropped, and
        // a later call replaces it.
        selection = range;
    }

    public TextRange getSelection() {
        return selection;
    }

    /** A note tapped on the page opens in the editor; another annotation opens its place. */
    public void open(Annotation annotation) {
        // An annotation without a reference does nothing.
        if (annotation.hasReference() && annotation.getType() == AnnotationType.NOTE) {
            editNote(annotation);
        } else if (annotation.hasReference()) {
            activity.goToReference(annotation.getReference());
        }
    }

    public void onAnnotationUpdated(Annotation annotation) {
        refreshList();
    }

    public void onAnnotationDeleted(Annotation annotation) {
        // Deleting also removes the annotation from its page if that page's annotations are
        // loaded; then the list is rebuilt.
        getStorage().deleteAnnotation(annotation);
        refreshList();
    }

    /** Shows the list on show again (its type and sort order stay). */
    private void refreshList() {
        // The list fragment is replaced by a new one of the same type and screen type. With no
        // list on show, nothing happens.
        AnnotationsFragment fragment = getListFragment();
        if (fragment != null) {
            showList(fragment.getAnnotationType(), activity.getScreenType());
        }
    }

    /** Shares the annotations of the list on show. */
    public void share() {
        AnnotationsFragment fragment = getListFragment();
        if (fragment != null) {
            fragment.exportAnnotations();
        }
    }

    /** The orders the list can be sorted in, as a menu at the view. */
    public void showSortOptions(View anchor) {
        final AnnotationsFragment fragment = getListFragment();
        if (fragment == null || anchor == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        // The orders depend on the screen type, so a bookmarks list and a notes list may offer
        // different ones.
        final AnnotationSortAdapter orders = new AnnotationSortAdapter(activity, activity.getLibrary(), activity.getScreenType());
        for (int i = 0; i < orders.getCount(); i++) {
            // The menu item id is the adapter position, which sortOrderFor maps back to a sort
            // order when the item is tapped.
            popup.getMenu().add(Menu.NONE, i, i, (CharSequence) orders.getItem(i));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                fragment.setSortOrder(orders.sortOrderFor(item.getItemId()));
                return true;
            }
        });
        popup.show();
    }

    /** The note editor (screen 63) for a new note on the first verse selected on the page. */
    public void addNote(Bible collection, Publication book, Chapter chapter, SelectedElementList selection) {
        if (collection != null && book != null && chapter != null && selection != null && !selection.isEmpty()) {
            // The new note is anchored at the id of the first selected element only, so a
            // selection of several verses still gives a note on the first.
            showNoteEditor(new Annotation(AnnotationType.NOTE, selection.get(0).getId(), new Date()), collection, book, chapter, 63);
        }
    }

    /** The note editor (screen 64) for a note of the notes list. */
    public void editNote(Annotation note) {
        Reference reference = note.getReference();
        Bible collection = activity.getLibrary().getBook(reference.getCollectionId());
        Publication book = collection != null ? collection.getBook(reference.getBookId()) : null;
        if (book != null) {
            // The book is loaded first when needed, so that findPage can find the note's chapter.
            if (!book.isLoaded()) {
                activity.getReaderApp().getDataSource().loadBook(collection, book);
            }
            // findPage may yield null; saveNote then stores nothing and only closes the editor.
            showNoteEditor(note, collection, book, book.findPage(reference.getChapter()), 64);
        }
    }

    /** The note being written is the library's current note (see NoteSet). */
    private void showNoteEditor(Annotation note, Bible collection, Publication book, Chapter chapter, int screenType) {
        // Set before the fragment is shown, because saveNote and deleteSelected read the note back
        // from here.
        activity.getLibrary().getNotes().setCurrentNote(note);
        noteCollection = collection;
        noteBook = book;
        noteChapter = chapter;
        // The editor starts with the note's text, so a new note starts with whatever text the
        // Annotation was created with.
        activity.showFragment(NoteFragment.newInstance(note.getText()), NOTE_TAG);
        activity.setScreenType(screenType);
        activity.updateActionBar();
    }

    /**
     * The page of the note is read again from storage and written again the next time it is
     * shown, so it shows the note as it is now.
     */
    private void closeNoteEditor() {
        if (noteChapter != null) {
            noteChapter.setAnnotations(null);
            noteChapter.invalidate();
        }
        // Done even when nothing was saved, so no stale note remains current once the editor has
        // closed.
        activity.getLibrary().getNotes().setCurrentNote(null);
        activity.navigateBack();
    }

    /** Done in the note editor (screens 63, 64): the note keeps the text written. */
    public void saveNote() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(NOTE_TAG);
        Annotation note = (Annotation) activity.getLibrary().getNotes().getCurrentNote();
        // The editor fragment, a current note and a chapter must all be present; otherwise the
        // written text is dropped and the editor just closes.
        if (fragment instanceof NoteFragment && note != null && noteChapter != null) {
            note.setText(((NoteFragment) fragment).getText());
            note.setDateModified(new Date());
            // A note with an id updates its row; a new note is inserted and gets its id from
            // storage.
            getStorage().addAnnotation(noteCollection, noteBook, noteChapter, note);
        }
        closeNoteEditor();
    }

    /** Delete in the note editor: the note goes (a new one was never stored). */
    public void deleteSelected() {
        Annotation note = (Annotation) activity.getLibrary().getNotes().getCurrentNote();
        if (note != null) {
            // A note that was never stored has an id of 0 or less, so deleteAnnotation does
            // nothing for it; the editor closes either way.
            getStorage().deleteAnnotation(note);
        }
        closeNoteEditor();
    }
}
