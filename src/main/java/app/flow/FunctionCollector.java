/*
 * Collector that forwards each emitted value into a send channel and suspends whenever the send
 * suspends.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class FunctionCollector implements FlowCollector {
     /**
      * Every value goes to this channel, which is fixed at construction.
      */
     private final SendChannel channel;

    public FunctionCollector(SendChannel channel) {
        this.channel = channel;
    }

    @Override
    public Object emit(Object value, Continuation $completion) {
        // The caller's continuation is handed on, so a suspended send resumes the emitting
        // coroutine once the channel accepts the value.
        Object result = this.channel.send(value, $completion);
        // The COROUTINE_SUSPENDED marker is passed back unchanged. Any other result is replaced by
        // R.s_2.a.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return R.s_2.a;
    }
}
