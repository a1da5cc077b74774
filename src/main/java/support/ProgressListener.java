/*
 * A single callback with no arguments: it reports that work continues, not how much is done.
 */
package support;

/** Told that a long task (e.g. a file search) is still going. */
public interface ProgressListener {
    void onProgress();
}
