/*
 * Rethrows the abort exception unless it was raised for this exact collector, compared by
 * reference.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;

public abstract class FlowAbortChecker {
    public static final void checkOwner(FlowAbortException exception, FlowCollector owner) {
        if (exception.collector != owner) {
            throw exception;
        }
    }
}
