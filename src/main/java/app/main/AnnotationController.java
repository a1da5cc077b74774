package app.main;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import java.util.Date;

import app.annotation.Annotation;
import app.annotation.AnnotationSortOrder;
import app.annotation.AnnotationType;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.reader.AnnotationsFragment;
import app.search.TextRange;

/**
 * The main screen's bookmarks, highlights and notes: the list screens (60 bookmarks, 61
 * highlights, 62 notes), adding a bookmark, and opening the passage of an annotation.
 */
public class AnnotationController {
    private static final String TAG = "Annotations";

    private final MainActivity activity;
    private TextRange selection;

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
        Publication book = activity.getLibrary().getCurrentChapter();
        Chapter chapter = activity.getLibrary().getCurrentPage();
        if (collection != null && book != null && reference != null) {
            Annotation annotation = new Annotation(AnnotationType.BOOKMARK, "v" + reference.getVerse(), new Date());
            annotation.setReference(reference);
            getStorage().addAnnotation(collection, book, chapter, annotation);
        }
    }

    /** The text the reader selected in the viewer, for the next annotation. */
    public void onTextSelected(Bible collection, Publication book, Chapter chapter, TextRange range) {
        selection = range;
    }

    public TextRange getSelection() {
        return selection;
    }

    public void open(Annotation annotation) {
        if (annotation.hasReference()) {
            activity.goToReference(annotation.getReference());
        }
    }

    public void onAnnotationUpdated(Annotation annotation) {
        refreshList();
    }

    public void onAnnotationDeleted(Annotation annotation) {
        getStorage().deleteAnnotation(annotation);
        refreshList();
    }

    /** Shows the list on show again (its type and sort order stay). */
    private void refreshList() {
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
        final AnnotationSortOrder[] orders = AnnotationSortOrder.values();
        for (int i = 0; i < orders.length; i++) {
            popup.getMenu().add(Menu.NONE, i, i, activity.localize("Annotation_Sort_" + orders[i].name()));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                fragment.setSortOrder(orders[item.getItemId()]);
                return true;
            }
        });
        popup.show();
    }

    /** The note editor (screens 63, 64) is the viewer's: leaving it keeps the note. */
    public void saveNote() {
        activity.navigateBack();
    }

    public void deleteSelected() {
        activity.navigateBack();
    }
}
