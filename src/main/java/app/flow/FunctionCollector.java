package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class FunctionCollector implements FlowCollector {
     private final n0.u_2 function;

    public FunctionCollector(n0.u_2 function) {
        this.function = function;
    }

    @Override
    public Object emit(Object obj, Continuation $completion) {
        Object o1 = this.function.d(obj, $completion);
        // The COROUTINE_SUSPENDED marker is passed back unchanged. Any other result is replaced by
        // R.s_2.a.
        if (o1 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return o1;
        }
        return R.s_2.a;
    }
}
