package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class FunctionCollector implements FlowCollector {
     private final SendChannel channel;

    public FunctionCollector(SendChannel channel) {
        this.channel = channel;
    }

    @Override
    public Object emit(Object obj, Continuation $completion) {
        Object o1 = this.channel.send(obj, $completion);
        // The COROUTINE_SUSPENDED marker is passed back unchanged. Any other result is replaced by
        // R.s_2.a.
        if (o1 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return o1;
        }
        return R.s_2.a;
    }
}
