package app.flow;

public interface FusibleFlow extends o0.e {
    o0.e fuse(V.g_2 context, int bufferSize, n0.a_2 onBufferOverflow);

    abstract class Defaults {
        public static o0.e fuse(FusibleFlow flow, V.g_2 context, int bufferSize, n0.a_2 onBufferOverflow, int mask, Object unused) {
            if (unused != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Each mask bit swaps in a default: 1 for context, 2 for buffer size, 4 for overflow.
            // For example, mask 6 keeps the context and uses -3 and SUSPEND.
            return flow.fuse((mask & 1) != 0 ? V.h_2.e : context, (mask & 2) != 0 ? -3 : bufferSize, (mask & 4) != 0 ? n0.a_2.SUSPEND : onBufferOverflow);
        }
    }
}
