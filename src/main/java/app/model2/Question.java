/*
 * A single-constant enum; PREFER_EXTERNAL is its only value.
 */
package app.model2;

/**
 * Which ABI builds an app build prefers.
 */
public enum Question {
    PREFER_EXTERNAL
}
