package app.lookup;

/**
 * A request from the viewer to look up the selected text.
 */
public class LookupRequest {
}
