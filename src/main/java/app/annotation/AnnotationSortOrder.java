/*
 * Selects which comparator AnnotationManager.sortAnnotations uses; DATE_MODIFIED takes its default
 * branch.
 */
package app.annotation;

/** The orders an annotation list (notes, bookmarks, highlights) can be sorted in. */
public enum AnnotationSortOrder {
    REFERENCE,
    DATE_MODIFIED,
    COLOR
}
