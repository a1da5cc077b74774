/*
 * Keeps an undo stack of at most twenty page snapshots. saveState copies the page's current
 * annotation list and the selection into a new State at the front. Because of the copy, later
 * additions to or removals from the page's list leave the saved list unchanged.
 */
package app.annotation;

import java.util.ArrayDeque;
import java.util.Deque;

import app.publication.Chapter;
import search.SelectedElementList;

/**
 * The annotations of pages as they were before each change the reader made (a bookmark or
 * highlight added or removed), latest first, so a change can be taken back.
 */
public class AnnotationHistory {
    /**
     * When a push makes 21 states, the oldest, at the back of the deque, is dropped.
     */
    private static final int MAX_STATES = 20;

    /** A page's annotations before a change, and the elements the change was made on. */
    private static class State {
        final Chapter chapter;
        final AnnotationList annotations;
        final SelectedElementList selection;

        State(Chapter chapter, AnnotationList annotations, SelectedElementList selection) {
            this.chapter = chapter;
            this.annotations = annotations;
            this.selection = selection;
        }
    }

    private final Deque<State> states = new ArrayDeque<>();

    /** Keeps a copy of the page's annotations before a change to those elements. */
    public void saveState(Chapter chapter, SelectedElementList selection) {
        // A shallow copy: the list is new but holds the same Annotation objects, so an edit to an
        // annotation itself still shows in the saved state.
        AnnotationList copy = new AnnotationList();
        copy.addAll(chapter.getAnnotations());
        SelectedElementList selected = new SelectedElementList();
        selected.addAll(selection);
        states.push(new State(chapter, copy, selected));
        if (states.size() > MAX_STATES) {
            states.removeLast();
        }
    }
}
