/*
 * A single-method listener that receives the error as a code and a text.
 */
package callback;

/**
 * Told when a request to the sign-in service fails, with the service's error code (such as
 * ERROR_WRONG_PASSWORD) and its text.
 */
public interface FailureCallback {
    void onFailure(String errorCode, String errorText);
}
