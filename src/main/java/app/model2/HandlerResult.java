/*
 * A single-constant enum, so every handler result is CONTINUE.
 */
package app.model2;

/**
 * HandlerResult — what a handler reports; CONTINUE lets the next handler run.
 */
public enum HandlerResult {
    CONTINUE
}
