package Common.Buffers;

import Common.DiskResultWithData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A direct, little-endian buffer lent by {@link CopyBufferManager}, with the result of the command
 * that filled it and the number of bytes that command moved.
 */
public class CopyBuffer {

    private final ByteBuffer __Buffer;
    private final int __Units;
    private DiskResultWithData __Result;
    private int __Size;
    boolean __InUse;

    CopyBuffer(int units, int unitSize) {
        __Units = units;
        __Buffer = ByteBuffer.allocateDirect(units * unitSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    int Units() {
        return __Units;
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    public int Size() {
        return __Size;
    }

    /**
     * Sets the result and size and makes the whole buffer available from position 0.
     */
    public void Setup(DiskResultWithData result, int size) {
        __Buffer.clear();
        SetResultAndSize(result, size);
    }

    public void SetResultAndSize(DiskResultWithData result, int size) {
        __Result = result;
        __Size = size;
    }

    /**
     * Copies dst.length bytes starting at offset into dst. The buffer's position is not moved.
     */
    public void Get(byte[] dst, int offset) {
        __Buffer.duplicate().position(offset).get(dst, 0, dst.length);
    }
}
