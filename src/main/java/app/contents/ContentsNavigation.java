/*
 * A two-valued enum; like all enum constants, its values are compared by identity.
 */
package app.contents;

/**
 * How the reader gets back to the contents from a book: through the drawer, or with the up arrow.
 */
public enum ContentsNavigation {
    DRAWER_NAVIGATION, UP_NAVIGATION
}
