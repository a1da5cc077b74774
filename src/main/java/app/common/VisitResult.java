/*
 * A two-constant enum; a visitor returns one of these after every file it is given.
 */
package app.common;

/**
 * What a media visitor asks for after each file: go on, or stop the walk.
 */
public enum VisitResult {
    CONTINUE,
    TERMINATE
}
