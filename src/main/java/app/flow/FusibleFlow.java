/*
 * Flow that can be fused with a new context, buffer size and overflow policy; Defaults is a static
 * helper that fills in omitted arguments before calling fuse.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow extends Flow {
    Flow fuse(CoroutineContext context, int bufferSize, BufferOverflow onBufferOverflow);

    abstract class Defaults {
        public static Flow fuse(FusibleFlow flow, CoroutineContext context, int bufferSize, BufferOverflow onBufferOverflow, int mask, Object unused) {
            // A non-null last argument makes the call fail instead of fusing.
            if (unused != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Each bit of mask swaps one argument for its default: bit 1 gives
            // EmptyCoroutineContext, bit 2 gives -3, and bit 4 gives SUSPEND. For example, mask 6
            // keeps the given context and defaults the other two.
            return flow.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : bufferSize, (mask & 4) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
        }
    }
}
