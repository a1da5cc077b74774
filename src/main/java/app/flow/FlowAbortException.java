/*
 * Cancellation exception that records which collector is being stopped, so a catcher can tell its
 * own abort apart from one meant for another collector.
 */
package app.flow;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.flow.FlowCollector;

public final class FlowAbortException extends CancellationException {
    /**
     * Collector being aborted. Compared by identity.
     */
    public final transient FlowCollector collector;

    public FlowAbortException(FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override
    public Throwable fillInStackTrace() {
        // The trace is set to empty instead of being captured, so creating the exception never
        // walks the call stack.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
