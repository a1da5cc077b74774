/*
 * A single method with no arguments and no result, so a lambda can serve.
 */
package app.callbacks;

/**
 * An action to run later (e.g. to retry once a file is downloaded).
 */
public interface Callback {
    void call();
}
