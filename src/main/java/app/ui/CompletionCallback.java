/*
 * Callback that takes no arguments and is run once the step is done.
 */
package app.ui;

/**
 * Told when a step that may finish later has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
