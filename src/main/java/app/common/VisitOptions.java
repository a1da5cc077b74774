package app.common;

/**
 * How a walk over the media files of the library runs (see MediaVisitor).
 */
public interface VisitOptions {
}
