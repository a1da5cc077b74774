/*
 * An ArrayList of annotations whose filters build new lists and leave this one unchanged.
 */
package app.annotation;

import java.util.ArrayList;

/**
 * A list of annotations (bookmarks, notes, highlights): all those stored, those of one page or
 * those of one type on a screen.
 */
public class AnnotationList extends ArrayList<Annotation> {

    /** The bookmarks on that element, or null when it has none. */
    public AnnotationList findByElementId(String elementId) {
        // Unlike filter, this returns null instead of an empty list, so callers must check for
        // null.
        AnnotationList found = filter(AnnotationType.BOOKMARK, elementId);
        return found.isEmpty() ? null : found;
    }

    /** The annotations of that type on that element. */
    public AnnotationList filter(AnnotationType type, String elementId) {
        AnnotationList found = new AnnotationList();
        for (Annotation annotation : this) {
            // Element ids must match exactly, including case.
            if (annotation.getType() == type && annotation.getElementIds().equals(elementId)) {
                found.add(annotation);
            }
        }
        return found;
    }

    /** The annotations of that type. */
    public AnnotationList filter(AnnotationType type) {
        // Keeps the list's own order; sorting is left to AnnotationManager.
        AnnotationList found = new AnnotationList();
        for (Annotation annotation : this) {
            if (annotation.getType() == type) {
                found.add(annotation);
            }
        }
        return found;
    }
}
