package app.model2;

/**
 * The request that the app's handlers are run for (AppContext.applyHandlers).
 */
public class RequestContext {
}
