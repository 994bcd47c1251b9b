package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes LBCount sectors at LBA from one source: a byte array, a pool buffer or a ByteBuffer.
 * After run, Result() is the command's result.
 */
public abstract class WriteSectorsCommand implements Runnable {

    protected final ATADisk __Disk;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;
    protected final long __LBA;
    protected final int __LBCount;
    protected final int __Timeout;
    protected DiskResultWithData __Result;

    protected WriteSectorsCommand(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout) {
        this(disk, LBA, LBCount, timeout);
        __ByteData = byteData;
    }

    protected WriteSectorsCommand(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        this(disk, LBA, LBCount, timeout);
        __CopyBuffer = copyBuffer;
    }

    protected WriteSectorsCommand(ATADisk disk, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        this(disk, LBA, LBCount, timeout);
        __DirectByteBuffer = byteBuffer;
    }

    private WriteSectorsCommand(ATADisk disk, long LBA, int LBCount, int timeout) {
        __Disk = disk;
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeout;
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    /**
     * The source that is set: the ByteBuffer, the pool buffer's buffer, or the byte array wrapped.
     */
    protected ByteBuffer GetByteBuffer() {
        if (__DirectByteBuffer != null) {
            return __DirectByteBuffer;
        }
        if (__CopyBuffer != null) {
            return __CopyBuffer.Buffer();
        }
        return ByteBuffer.wrap(__ByteData);
    }

    /**
     * Narrows source to the size bytes from its position; a source that holds fewer is refused.
     */
    protected ByteBuffer LimitToSize(ByteBuffer source, int size) {
        if (source.remaining() < size) {
            throw new IllegalArgumentException("The source holds fewer than " + __LBCount + " sectors");
        }
        return source.limit(source.position() + size);
    }

    /**
     * Sources that are not direct buffers go to the device through a pool buffer.
     */
    protected boolean UseCommonBufferInsteadNative() {
        return true;
    }

    /**
     * Copies a source that is not a direct buffer into a pool buffer and returns it, positioned at
     * 0; the caller frees it. Returns null for a direct source.
     */
    protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer buffer) throws CopyBufferAllocationException {
        if (!UseCommonBufferInsteadNative() || buffer.isDirect()) {
            return null;
        }
        int units = Math.max(1, (buffer.remaining() + CopyBufferManager.UNIT_SIZE - 1) / CopyBufferManager.UNIT_SIZE);
        CopyBuffer copy = CopyBufferManager.Instance().Allocate(units);
        copy.Buffer().put(buffer.duplicate()).flip();
        return copy;
    }
}
