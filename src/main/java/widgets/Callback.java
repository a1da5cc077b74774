/*
 * A single method with no arguments, run after a step finishes.
 */
package widgets;

/** Run once a step (e.g. preparing the next audio file) has completed. */
public interface Callback {
    void onComplete();
}
