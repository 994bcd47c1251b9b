/*
 * Reads a run of 512-byte sectors from an exFAT file into a copy buffer taken from a pool, and
 * hands that buffer back as the command result. The constructor only stores the disk and file; the
 * range, mode and allocation count come from the inherited Set call before run. Failures are
 * stored as the buffer's result rather than thrown.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.ReadSectorsCommandExtension;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ExFatReadSectorsCommand extends ReadSectorsCommand {

    private final FsFile __File;

    public ExFatReadSectorsCommand(ATADisk device, FsFile file) {
        super(device);
        __File = file;
    }

    // Adapts an FsFile to the ReadSectorsCommandExtension interface
    private static class ExFatExtension implements ReadSectorsCommandExtension {

        private final FsFile __File;

        public ExFatExtension(final FsFile file) {
            __File = file;
        }

        public void read(long offset, ByteBuffer dest, int size) throws IOException {
            __File.read(offset, dest, size);
        }

    }

    @Override
    public void run() {

        // allocate copyBuffer from pool
        CopyBuffer copyBuffer = null;
        try {
            // When no buffer can be allocated, the error is logged and run returns without
            // assigning __Result.
            copyBuffer = GetCopyBuffer(__AllocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            return;
        }

        __Result = copyBuffer;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        copyBuffer.Setup(res, 0);

        // Sectors are fixed at 512 bytes, so LBA 4 with LBCount 8 gives offset 2048 and readSize
        // 4096.
        int readSize = __LBCount * 512;
        long offset = __LBA * 512;

        ByteBuffer buffer = copyBuffer.Buffer();
        try {

            buffer.position(0);

            // The buffer is locked while it is filled, then cleared so that position and limit
            // cover its whole capacity again for the next user.
            synchronized (buffer) {
                // read the data from the file into the copy buffer
                __File.read(offset, buffer, readSize);

                if (buffer != null) {
                    buffer.clear();
                }
            }
            copyBuffer.SetResultAndSize(__Disk.LastReadResult(), readSize);
        } catch (ExFatCantGetClusterForOffsetException ex) {
            AtolaLogger.WriteError(ex);
            // A cluster lookup failure is reported as a Timeout with zero data and an error
            // status, not as an exception result.
            res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, 1,
                    ATAStatus.ErrorStatus());
            copyBuffer.Setup(res, 0);
            __Result = copyBuffer;
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
            res = new DiskResultWithData(ex);
            copyBuffer.Setup(res, 0);
            __Result = copyBuffer;

            synchronized (buffer) {
                if (buffer != null) {
                    buffer.clear();
                }
            }
        }
    }
}
