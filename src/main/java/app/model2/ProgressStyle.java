/*
 * A two-constant enum: measured progress, or an indeterminate spinner.
 */
package app.model2;

/**
 * ProgressStyle — a progress bar that shows how far a task has got, or one that only spins.
 */
public enum ProgressStyle {
    DETERMINATE,
    INDETERMINATE
}
