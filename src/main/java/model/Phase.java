package model;

/**
 * The stage of book processing that audio handlers are run for (Publication.applyHandlers).
 */
public class Phase {
}
