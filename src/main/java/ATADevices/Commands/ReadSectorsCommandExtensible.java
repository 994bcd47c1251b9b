/*
 * Reads through the extension at byte offset LBA x sector size, for example 51,200 for LBA 100
 * with 512-byte sectors. The bytes land in a pool buffer, and any exception becomes an error
 * result with size 0 instead of propagating.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Reads through an extension at byte offset LBA x sector size, LBCount x sector size bytes.
 */
public class ReadSectorsCommandExtensible extends ReadSectorsCommand {

    private final ReadSectorsCommandExtension __Extension;

    public ReadSectorsCommandExtensible(ATADisk disk, ReadSectorsCommandExtension extension) {
        super(disk);
        __Extension = extension;
    }

    @Override
    public void run() {
        CopyBuffer copyBuffer = AllocateResultBuffer();
        if (copyBuffer == null) {
            return;
        }

        int sectorSize = __Disk.SectorSize();
        int size = __LBCount * sectorSize;
        ByteBuffer buffer = copyBuffer.Buffer();
        try {
            // The limit is set to exactly size bytes so that the extension cannot fill more than
            // the sectors asked for.
            buffer.clear().limit(size);
            __Extension.read(__LBA * sectorSize, buffer, size);
            // Setup clears the buffer, so the caller reads the data from position 0 whatever
            // position the extension left.
            copyBuffer.Setup(DiskResultWithData.Create(DiskResult.Ok, __LBCount), size);
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
            copyBuffer.Setup(new DiskResultWithData(ex), 0);
        }
    }
}
