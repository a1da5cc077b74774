package app.model2;

/**
 * Visibility — how a content item is shown; DEFAULT follows the usual rules.
 */
public enum Visibility {
    DEFAULT
}
