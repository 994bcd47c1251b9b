package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayDeque;

/**
 * A pool of fixed capacity. A unit holds the largest transfer callers make, 4096 sectors of 512
 * bytes; a buffer takes allocationCount units until it is freed.
 */
public final class CopyBufferManager {

    public static final int UNIT_SIZE = 4096 * 512;

    private static final int CAPACITY_UNITS = 32;

    private static final CopyBufferManager __Instance = new CopyBufferManager(CAPACITY_UNITS);

    private final int __Capacity;
    private int __UnitsInUse;

    /** One-unit buffers given back, handed out again before a new one is made. */
    private final ArrayDeque<CopyBuffer> __FreeSingleUnit = new ArrayDeque<>();

    CopyBufferManager(int capacity) {
        __Capacity = capacity;
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(int allocationCount) throws CopyBufferAllocationException {
        if (allocationCount <= 0 || __UnitsInUse + allocationCount > __Capacity) {
            throw new CopyBufferAllocationException(String.format(
                    "Cannot allocate %d copy buffer units: %d of %d in use", allocationCount, __UnitsInUse, __Capacity));
        }
        CopyBuffer buffer = allocationCount == 1 ? __FreeSingleUnit.poll() : null;
        if (buffer == null) {
            buffer = new CopyBuffer(allocationCount, UNIT_SIZE);
        }
        buffer.Setup(null, 0);
        buffer.__InUse = true;
        __UnitsInUse += allocationCount;
        return buffer;
    }

    /**
     * Gives the buffer's units back to the pool. Null, or a buffer already given back, is ignored.
     */
    public synchronized void Free(CopyBuffer buffer) {
        if (buffer != null && buffer.__InUse) {
            buffer.__InUse = false;
            __UnitsInUse -= buffer.Units();
            if (buffer.Units() == 1) {
                __FreeSingleUnit.push(buffer);
            }
        }
    }
}
