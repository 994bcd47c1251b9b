package ATADevices.Commands;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

/**
 * Reads LBCount sectors from LBA into a buffer from the pool. After run, Result() is that buffer
 * with the command's result, or null when no buffer could be had.
 */
public abstract class ReadSectorsCommand implements Runnable {

    protected final ATADisk __Disk;
    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected int __Timeout;
    protected boolean __UseReadLong;
    protected int __AllocationCount = 1;
    protected CopyBuffer __Result;

    protected ReadSectorsCommand(ATADisk disk) {
        __Disk = disk;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        __LBA = LBA;
        __LBCount = LBCount;
        __Mode = mode;
        __Timeout = timeout;
        __UseReadLong = useReadLong;
        __AllocationCount = allocationCount;
    }

    public CopyBuffer Result() {
        return __Result;
    }

    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        return CopyBufferManager.Instance().Allocate(allocationCount);
    }

    /**
     * Takes the command's buffer from the pool as its result; null, and logged, when the pool has
     * none left.
     */
    protected CopyBuffer AllocateResultBuffer() {
        __Result = null;
        try {
            __Result = GetCopyBuffer(__AllocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
        }
        return __Result;
    }

    /**
     * Sets up copyBuffer with a result that carries no data, the code and the status bytes.
     */
    protected DiskResultWithData SetZeroDataResult(CopyBuffer copyBuffer, DiskResult result, int code, ATAStatus status) {
        DiskResultWithData res = new DiskResultWithData(result, 0, code, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        copyBuffer.Setup(res, 0);
        return res;
    }
}
