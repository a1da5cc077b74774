package app.flow;

public final class FunctionCollector implements o0.f_2 {
     private final n0.u_2 function;

    public FunctionCollector(n0.u_2 function) {
        this.function = function;
    }

    @Override
    public Object emit(Object obj, V.d_2 $completion) {
        Object o1 = this.function.d(obj, $completion);
        // The W.b_2.c() result is passed back unchanged. Any other result is replaced by R.s_2.a.
        if (o1 == W.b_2.c()) {
            return o1;
        }
        return R.s_2.a;
    }
}
