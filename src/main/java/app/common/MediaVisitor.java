/*
 * One method is called per file, the other when a file's visit failed with an I/O error. Each
 * returns a VisitResult.
 */
package app.common;

import java.io.IOException;

/**
 * Called for each media file of a walk over the library (ScriptureReader.traverseMedia).
 */
public interface MediaVisitor<T extends MediaFile> {

    VisitResult visitFile(T file, VisitOptions options);

    VisitResult visitFileFailed(T file, VisitOptions options, IOException e);
}
