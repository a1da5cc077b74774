package model;

/**
 * What audio handlers are given about the book being processed (Publication.applyHandlers).
 */
public class Context {
}
