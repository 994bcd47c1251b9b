/*
 * Wraps another disk under a name and hands each ATADisk operation on to it. The exceptions are
 * the abort flag, which stays on this object, and the command factories, which are inherited and
 * so build commands against this wrapper. Last results are therefore shared with the underlying
 * disk: a command run on the wrapper records its outcome where the underlying disk's own readers
 * see it.
 */
package ATADevices;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * A disk made on another disk. Geometry, sector transfers, the last results, the handle and Close
 * are handed on to the underlying disk.
 */
public class ComplexAtaDisk extends ATADisk {

    protected final ATADisk __UnderlyingDisk;

    private final String __Name;

    /**
     * A null underlying disk is refused at construction, so every delegating call below can rely
     * on it being present.
     */
    public ComplexAtaDisk(ATADisk underlyingDisk, String name) {
        if (underlyingDisk == null) {
            throw new IllegalArgumentException("underlyingDisk");
        }
        __UnderlyingDisk = underlyingDisk;
        __Name = name;
    }

    @Override
    public int SectorSize() {
        return __UnderlyingDisk.SectorSize();
    }

    @Override
    public long SectorCount() {
        return __UnderlyingDisk.SectorCount();
    }

    @Override
    public boolean LBA48Supported() {
        return __UnderlyingDisk.LBA48Supported();
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        return __UnderlyingDisk.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        return __UnderlyingDisk.DoWriteSectors(buffer, deviceId, LBA48Supported, LBA, LBCount);
    }

    @Override
    public DiskResultWithData LastReadResult() {
        // The wrapper keeps no result of its own, so this reflects whichever of the wrapper and
        // the underlying disk ran last.
        return __UnderlyingDisk.LastReadResult();
    }

    @Override
    public DiskResultWithData LastWriteResult() {
        return __UnderlyingDisk.LastWriteResult();
    }

    @Override
    public void SetLastReadResult(DiskResult result) {
        __UnderlyingDisk.SetLastReadResult(result);
    }

    @Override
    public void SetLastWriteResult(DiskResult result) {
        __UnderlyingDisk.SetLastWriteResult(result);
    }

    @Override
    public int DeviceHandle() {
        return __UnderlyingDisk.DeviceHandle();
    }

    @Override
    public void Close(int deviceId) {
        // The handle that DeviceHandle returns belongs to the underlying disk, so closing through
        // the wrapper closes that disk.
        __UnderlyingDisk.Close(deviceId);
    }

    @Override
    public Channel Channel() {
        return __UnderlyingDisk.Channel();
    }

    @Override
    public String GetInformationId() {
        // For example, an ImageFile on a disk whose id is X reports "ImageFile on X".
        return __Name + " on " + __UnderlyingDisk.GetInformationId();
    }
}
