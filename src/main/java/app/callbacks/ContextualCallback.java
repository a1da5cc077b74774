/*
 * Callback contract: expose a CallbackContext and accept one untyped result.
 */
package app.callbacks;

public interface ContextualCallback<T> {
    CallbackContext getContext();

    void resumeWith(Object result);
}
