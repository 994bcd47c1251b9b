/*
 * Writes through the extension from one of three sources. A source that is not a direct buffer is
 * first copied into a temporary pool buffer, and that buffer is freed in every case. Unlike the
 * simple command, this one does not record the disk's last write result.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Writes through an extension at byte offset LBA x sector size, LBCount x sector size bytes.
 */
public class WriteSectorsCommandExtensible extends WriteSectorsCommand {

    private final WriteSectorsCommandExtension __Extension;

    public WriteSectorsCommandExtensible(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout, WriteSectorsCommandExtension extension) {
        super(disk, byteData, LBA, LBCount, timeout);
        __Extension = extension;
    }

    public WriteSectorsCommandExtensible(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout, WriteSectorsCommandExtension extension) {
        super(disk, copyBuffer, LBA, LBCount, timeout);
        __Extension = extension;
    }

    public WriteSectorsCommandExtensible(ATADisk disk, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout, WriteSectorsCommandExtension extension) {
        super(disk, byteBuffer, LBA, LBCount, timeout);
        __Extension = extension;
    }

    @Override
    public void run() {
        int sectorSize = __Disk.SectorSize();
        int size = __LBCount * sectorSize;
        CopyBuffer tempCommonBuffer = null;
        try {
            ByteBuffer buffer = GetByteBuffer();
            // For example, a 1024-byte array takes max(1, (1024 + 2,097,151) / 2,097,152) = 1
            // unit.
            tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);
            // Working on a duplicate leaves the caller's buffer position and limit unchanged.
            ByteBuffer source = (tempCommonBuffer == null ? buffer : tempCommonBuffer.Buffer()).duplicate();
            // LimitToSize throws IllegalArgumentException when the source is short, and the catch
            // below turns that into an error result.
            __Extension.Write(__LBA * sectorSize, LimitToSize(source, size), size);
            __Result = DiskResultWithData.Create(DiskResult.Ok, __LBCount);
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
            __Result = new DiskResultWithData(ex);
        } finally {
            // Free ignores null, so a direct source that needed no copy passes through here
            // safely.
            CopyBufferManager.Instance().Free(tempCommonBuffer);
        }
    }
}
