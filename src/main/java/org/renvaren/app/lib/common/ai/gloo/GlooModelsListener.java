/*
 * Receives the outcome of a models listing request, with one method per kind of outcome.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.List;

/**
 * Listener for getModels requests.
 */

public interface GlooModelsListener {
    void onModelsFailure(String message);
    void onModelsSuccess(List<GlooModel> models);
    void onModelsError(String message);
}
