package FileSystems.BlockDevice;

import java.nio.ByteBuffer;

class ConsumeBuffer {

    /**
     * Walks position to limit in chunks of at most step bytes, so step must be positive. The
     * consumer gets each chunk's offset from the first chunk's start and need not move the
     * position. Iteration stops at the first nonzero result.
     */
    static int IterateOverByteBuffer(ByteBuffer base, int step, IConsumer action)
    {
        int result = 0;

        int first = base.position();
        int start = first;
        int end = base.limit();

        while(start < end)
        {
            base
                .position(start)
                .limit(start + Math.min(end - start, step));

            result = action.Consume(base, start - first);

            if(result != 0)
                return result;

            // The next chunk starts where this chunk's limit ended, whatever position the consumer
            // left.
            start = base.limit();
        }

        return result;
    }

    interface IConsumer
    {
        int Consume(ByteBuffer buffer, long startOffset);
    }

    public interface IParallelConsumer<T>
    {
        int Consume(ByteBuffer buffer, int startOffset, T value);
    }
}
