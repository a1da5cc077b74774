package app.model2;

/**
 * The response that the app's handlers fill (AppContext.applyHandlers).
 */
public class ResponseContext {
}
