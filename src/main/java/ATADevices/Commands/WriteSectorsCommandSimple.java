/*
 * Writes by calling DoWriteSectors on a slice of exactly LBCount x sector size bytes, after
 * copying a source that is not direct into a temporary pool buffer. The device code becomes the
 * result, and any exception, including a short source, becomes an error result.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes through the disk's DoWriteSectors and records the outcome as the disk's last write
 * result.
 */
public class WriteSectorsCommandSimple extends WriteSectorsCommand {

    public WriteSectorsCommandSimple(ATADisk disk, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(disk, byteData, LBA, LBCount, timeout);
    }

    public WriteSectorsCommandSimple(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(disk, copyBuffer, LBA, LBCount, timeout);
    }

    public WriteSectorsCommandSimple(ATADisk disk, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        super(disk, byteBuffer, LBA, LBCount, timeout);
    }

    @Override
    public void run() {
        CopyBuffer tempCommonBuffer = null;
        try {
            ByteBuffer buffer = GetByteBuffer();
            tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);
            ByteBuffer source = (tempCommonBuffer == null ? buffer : tempCommonBuffer.Buffer()).duplicate();
            // A source that holds fewer than this many bytes is refused by LimitToSize on the next
            // line.
            int size = __LBCount * __Disk.SectorSize();
            // Slicing gives the device a buffer that starts at 0 and holds just size bytes.
            int code = __Disk.DoWriteSectors(LimitToSize(source, size).slice(), -1, __Disk.LBA48Supported(), __LBA, __LBCount);
            __Result = DiskResultWithData.FromDeviceCode(code, __LBCount);
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
            __Result = new DiskResultWithData(ex);
        } finally {
            // The temporary buffer goes back to the pool even when the write threw.
            CopyBufferManager.Instance().Free(tempCommonBuffer);
        }
        // The try or the catch has set the result by the time run reaches this line, so recording
        // it here covers failures too.
        __Disk.SetLastWriteResult(__Result.DiskResult());
    }
}
