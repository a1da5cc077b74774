/*
 * Two getters, size and error id, read by code that shows downloads.
 */
package app.util;

/**
 * A file being downloaded, as the download screens see it: its size and, after a failure, the
 * error it ended with.
 */
public interface Downloadable {
    int getSize();

    int getErrorId();
}
