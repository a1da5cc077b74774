/*
 * Collects a page's annotations, keyed by a verse string, before the page is written: one
 * highlight per verse, plus lists of bookmarks and notes. Getters return null for a verse with
 * none and hand back the stored list itself. clear empties all three maps so one instance can
 * serve the next page.
 */
package app.render;

import app.annotation.Annotation;
import app.annotation.AnnotationList;

import java.util.HashMap;
import java.util.Map;

/**
 * The annotations of a page by verse, as the page is written: the highlight of each verse and
 * the bookmarks and notes shown after it.
 */
public class RenderSettings {

    private final Map<String, Annotation> highlights = new HashMap<>();
    private final Map<String, AnnotationList> bookmarks = new HashMap<>();
    private final Map<String, AnnotationList> notes = new HashMap<>();

    /**
     * A second highlight for the same verse replaces the first.
     */
    public void setHighlight(String verse, Annotation highlight) {
        highlights.put(verse, highlight);
    }

    public void addBookmark(String verse, Annotation bookmark) {
        add(bookmarks, verse, bookmark);
    }

    public void addNote(String verse, Annotation note) {
        add(notes, verse, note);
    }

    /**
     * Creates a verse's list on its first annotation, so a key is present only once something was
     * added for it.
     */
    private static void add(Map<String, AnnotationList> map, String verse, Annotation annotation) {
        AnnotationList list = map.get(verse);
        if (list == null) {
            list = new AnnotationList();
            map.put(verse, list);
        }
        list.add(annotation);
    }

    /** The highlight of the verse, null if none. */
    public Annotation getHint(String verse) {
        return highlights.get(verse);
    }

    /** The bookmarks of the verse, null if none. */
    public AnnotationList getBookmarks(String verse) {
        return bookmarks.get(verse);
    }

    /** The notes of the verse, null if none. */
    public AnnotationList getNotes(String verse) {
        return notes.get(verse);
    }

    public void clear() {
        highlights.clear();
        bookmarks.clear();
        notes.clear();
    }
}
