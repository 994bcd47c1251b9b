/*
 * Carries out the sector reads for ATADiskBlockDevice: whole-sector runs go straight into the
 * caller's buffer, while a partial sector is read in full and only the requested bytes are copied
 * out.
 */
package FileSystems.BlockDevice;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

class ReadIo implements IDeviceIO {

    private final int __Timeout;
    private ATADisk __Disk;

    ReadIo(ATADisk disk, int timeout) {
        __Disk = disk;
        __Timeout = timeout;
    }

    @Override
    public int DoWholeSectors(ByteBuffer buffer, long lba) {

        if (buffer.remaining() % __Disk.SectorSize() != 0) {
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        }

        int maxSectors = 4096;

        // Up to 4096 × 512 = 2,097,152 bytes go in one command; larger runs are split into chunks
        // of that size. For example, 3 MiB at 512-byte sectors gives 4096 sectors at lba, then
        // 2048 at lba+4096, stopping at the first nonzero result.
        if(buffer.remaining() <= maxSectors * 512) {
            int res = __Disk.DoReadSectors(buffer.slice(), -1, __Disk.LBA48Supported(), true, lba, buffer.remaining() / __Disk.SectorSize(), __Timeout);
            // The disk gets a slice, which leaves this buffer's position untouched, so the
            // position is moved to the limit by hand.
            buffer.position(buffer.limit());
            return res;
        }

        return ConsumeBuffer.IterateOverByteBuffer(buffer, maxSectors * 512, new ConsumeBuffer.IConsumer() {
            @Override
            public int Consume(ByteBuffer buffer, long startOffset) {

                int res = __Disk.DoReadSectors(buffer.slice(), -1, __Disk.LBA48Supported(), true, lba + startOffset / __Disk.SectorSize(), buffer.remaining() / __Disk.SectorSize(), __Timeout);
                buffer.position(buffer.limit());
                return res;
            }
        });
    }

    @Override
    public int DoPartialSector(ByteBuffer buffer, long lba, int offsetIntoLba, int len) {

        ByteBuffer wholeSector = ByteBuffer.allocateDirect(__Disk.SectorSize());

        int result = __Disk.DoReadSectors(wholeSector, -1, __Disk.LBA48Supported(),
                true,
                lba,
                1,
                __Timeout);

        wholeSector.position(offsetIntoLba).limit(wholeSector.position() + len);
        buffer.put(wholeSector);

        return result;
    }
}
