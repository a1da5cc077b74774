/*
 * All three callbacks take plain strings; AIManager calls them from the request's background
 * thread, not from the caller's thread.
 */
package org.renvaren.app.lib.common.ai;

/**
 * Receives a reply of an AI service. A streamed reply comes as chunks to onResponseSuccess and
 * ends with "[DONE]"; an error answer of the service goes to onResponseError, a request that could
 * not be carried out to onFailure.
 */
public interface ResponseListener {
    void onFailure(String message);

    void onResponseError(String message);

    void onResponseSuccess(String response);
}
