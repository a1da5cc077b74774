package app.callbacks;

/** Declaration of the context that a ContextualCallback carries. */
public interface CallbackContext {
}
