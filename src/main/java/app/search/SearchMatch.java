package app.search;

/**
 * A match of the search that the viewer is asked to show.
 */
public class SearchMatch {
}
