package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.ReadSectorsCommandSimple;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Commands.WriteSectorsCommandSimple;
import ATADevices.Enums.IOMode;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * A disk addressed in sectors. DoReadSectors and DoWriteSectors move LBCount sectors at the
 * buffer's position and return 0 or the device code: the low byte is the status register, the
 * next byte the error register, bit 16 a timeout.
 */
public abstract class ATADisk {

    private volatile DiskResultWithData __LastReadResult = DiskResultWithData.CreateEmpty();
    private volatile DiskResultWithData __LastWriteResult = DiskResultWithData.CreateEmpty();
    private volatile boolean __Aborted;

    public abstract int SectorSize();

    public abstract long SectorCount();

    public abstract boolean LBA48Supported();

    public abstract int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout);

    public abstract int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount);

    /**
     * The handle of the open device; negative once it is closed.
     */
    public abstract int DeviceHandle();

    public abstract void Close(int deviceId);

    public abstract String GetInformationId();

    public abstract Channel Channel();

    public DiskResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public DiskResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    public void SetLastReadResult(DiskResult result) {
        __LastReadResult = DiskResultWithData.Create(result, 0);
    }

    public void SetLastWriteResult(DiskResult result) {
        __LastWriteResult = DiskResultWithData.Create(result, 0);
    }

    public void AbortCurrentOperation() {
        __Aborted = true;
    }

    public boolean IsAborted() {
        return __Aborted;
    }

    public void CancelAbortCurrentOperation() {
        __Aborted = false;
    }

    /**
     * Waits until the device is ready for a read or write. A device that needs no wait is ready at
     * once.
     */
    public ATAResultWithData.ATAResult WaitBeforeReadWrite() {
        return ATAResultWithData.ATAResult.Ok;
    }

    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommandSimple(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommandSimple(this, copyBuffer, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommandSimple(this, byteData, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommandSimple(this, byteBuffer, LBA, LBCount, timeout);
    }

    /**
     * Reads into a buffer from the pool; the caller gives it back with CopyBufferManager.Free.
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, true, 1);
        command.run();
        return command.Result();
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        return command.Result();
    }

    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        WriteSectorsCommand command = CreateWriteSectorsCommand(byteData, LBA, LBCount, 20000);
        command.run();
        return command.Result();
    }
}
