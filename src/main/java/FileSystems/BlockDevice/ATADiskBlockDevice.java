/*
 * Exposes an ATADisk as a byte-addressed BlockDevice. read and write split a byte range into three
 * pieces: a leading partial sector, a run of whole sectors and a trailing partial sector. Each
 * piece goes to a ReadIo or WriteIo built once in the constructor. Neither method throws on a
 * device failure; each turns the numeric device result into a DiskResultWithData and stores it on
 * the disk, where LastReadResult and LastWriteResult read it back.
 */
package FileSystems.BlockDevice;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice implements BlockDevice {

    private final ATADisk __Disk;

    private final ReadIo __DeviceReadIo;
    private final WriteIo __DeviceWriteIo;

    public ATADiskBlockDevice(ATADisk disk) {
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;

        // The same timeout goes to both helpers; WriteIo uses it only for the sector read it does
        // before a partial write.
        int timeout = 20000;

        __DeviceReadIo = new ReadIo(disk, timeout);
        __DeviceWriteIo = new WriteIo(disk, timeout);
    }

    /**
     * Hands back the result the last read stored on the disk, so callers such as
     * BlockDeviceReadable can tell whether read succeeded.
     */
    DiskResultWithData LastReadResult() {
        return __Disk.LastReadResult();
    }

    DiskResultWithData LastWriteResult() {
        return __Disk.LastWriteResult();
    }

    /**
     * Returns 0 when every piece succeeds, otherwise the first nonzero device result. Each stage
     * sets the limit to just its piece and relies on the helper moving position to that limit, so
     * the next stage starts where the previous one ended. With 512-byte sectors, offset 1000 and
     * 1200 bytes: firstSector 1, firstSectorOffset 488, firstSectorLen 24; the remaining 1176
     * bytes give 2 whole sectors (LBAs 2 and 3) and 152 bytes at the start of LBA 4.
     */
    private int DoDeviceIo(IDeviceIO io, long offset, ByteBuffer buffer) throws IOException
    {
        int result = 0;

        int bytesPerSector = getSectorSize();
        int size = buffer.remaining();

        long firstSector = offset / bytesPerSector;

        int firstSectorOffset = (int) (offset % bytesPerSector);
        // An aligned offset gives 0 here, so the whole-sector run starts at firstSector itself;
        // min covers a range that ends inside the first sector.
        int firstSectorLen = Math.min(size, (firstSectorOffset == 0) ? 0 : bytesPerSector - firstSectorOffset);

        int fullSectorsCount = (size - firstSectorLen) / bytesPerSector;
        int lastSectorBytes = (size - firstSectorLen) % bytesPerSector;

        if(firstSectorLen > 0)
        {
            buffer.limit(buffer.position() + firstSectorLen);
            result = io.DoPartialSector(buffer, firstSector, firstSectorOffset, firstSectorLen);

            // A nonzero result stops before any later sector is touched.
            if(result != 0)
                return result;
        }

        if (fullSectorsCount > 0) {
            buffer.limit(buffer.position() + fullSectorsCount * bytesPerSector);
            result = io.DoWholeSectors(buffer, firstSector + ((firstSectorLen > 0) ? 1 : 0));

            if(result != 0)
                return result;
        }

        if (lastSectorBytes > 0) {
            buffer.limit(buffer.position() + lastSectorBytes);
            result = io.DoPartialSector(buffer, firstSector + ((firstSectorLen > 0) ? 1 : 0) + fullSectorsCount, 0, lastSectorBytes);

            if(result != 0)
                return result;
        }

        return result;
    }

    private DiskResultWithData SetZeroDataResult(DiskResult scsiResult, int readCommandResult, ATAStatus status) {

        DiskResultWithData res = new DiskResultWithData(scsiResult, 0, readCommandResult, 0);

        res.SetStatus(status.StatusByte(), status.ErrorByte());

        return res;
    }

    @Override
    public long getSize() throws IOException {
        return __Disk.SectorCount() * getSectorSize();
    }

    @Override
    public void read(long devOffset, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("byteBuffer");
        }

        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        try {

            ATAStatus status = ATAStatus.Create((byte) 0, (byte) 0);

            // Only AHCI disks wait for readiness first; a timeout there is recorded with result
            // code 2 and no transfer is attempted.
            if(__Disk instanceof AHCIDisk) {
                ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0L);

                if(waitRes.IsTimeout()) {
                    res = SetZeroDataResult(DiskResult.Timeout, 2, status);
                    return;
                }
            }

            // counted before the transfer consumes the buffer
            int bytesPerSector = getSectorSize();
            int lbCount = (int) Math.ceil((double) byteBuffer.remaining() / bytesPerSector);

            int result = DoDeviceIo(__DeviceReadIo, devOffset, byteBuffer);
            // The low byte of the device result is the status and the next byte is the error; bit
            // 16 (value 65536) marks a timeout and is checked first.
            status = ATAStatus.Create((byte) (result & 0xFF), (byte) (result >> 8));

            int timeout = 65536;
            if ((result & timeout) == timeout) {
                res = SetZeroDataResult(DiskResult.Timeout, result, status);
                return;
            }

            // A negative result or an error reported by the decoded status gives Error. Returning
            // from inside try still runs finally, so every path records its result.
            if (result < 0 || status.Error) {
                res =  SetZeroDataResult(DiskResult.Error, result, status);
                return;
            }

            // lbCount is the byte count rounded up to whole sectors, e.g. 1200 bytes at 512 per
            // sector gives 3.
            res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
        }
        catch (Exception e) {

            AtolaLogger.WriteError(e);

            res = new DiskResultWithData(e);
        } finally {
            // An abort overrides whatever result was reached and is cleared here, so the next
            // operation does not see it.
            if(__Disk.IsAborted()) {

                __Disk.CancelAbortCurrentOperation();

                res = DiskResultWithData.Create(DiskResult.Aborted, 0);
            }

            __Disk.SetLastReadResult(res.DiskResult());
        }
    }

    @Override
    public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("byteBuffer");
        }

        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        try {
            ATAStatus status = ATAStatus.Create((byte) 0, (byte) 0);

            if(__Disk instanceof AHCIDisk) {
                ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0L);

                if(waitRes.IsTimeout()) {
                    res = SetZeroDataResult(DiskResult.Timeout, 2, status);
                    return;
                }
            }

            // counted before the transfer consumes the buffer
            int bytesPerSector = getSectorSize();
            int lbCount = (int) Math.ceil((double) byteBuffer.remaining() / bytesPerSector);

            int result = DoDeviceIo(__DeviceWriteIo, devOffset, byteBuffer);

            // Here the status stays at its zeroed start value; only result 0 means success, result
            // 2 is taken as a timeout, and anything else is an error.
            if (result == 0) {
                res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
                res.SetStatus(status.StatusByte(), status.ErrorByte());

            }
            else {
                if(result == 2) {
                    res = SetZeroDataResult(DiskResult.Timeout, result, status);
                }
                else {
                    res = SetZeroDataResult(DiskResult.Error, result, status);
                }
            }
        }
        catch (Exception e) {

            AtolaLogger.WriteError(e);

            res = new DiskResultWithData(e);
        }
        finally {
            // Unlike read, write does not check for an abort before storing its result.
            __Disk.SetLastWriteResult(res.DiskResult());
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public int getSectorSize() {
        return __Disk.SectorSize();
    }

    @Override
    public void close() {
        __Disk.Close(__Disk.DeviceHandle());
    }

    @Override
    public boolean isClosed() {
        return __Disk.DeviceHandle() < 0;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
