/*
 * Carries out sector writes for ATADiskBlockDevice, splitting long runs as ReadIo does and turning
 * a partial-sector write into a read, patch and write-back of that one sector.
 */
package FileSystems.BlockDevice;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

class WriteIo implements IDeviceIO {

    private final int __Timeout;
    private ATADisk __Disk;

    WriteIo(ATADisk disk, int timeout) {
        __Disk = disk;
        __Timeout = timeout;
    }

    @Override
    public int DoWholeSectors(ByteBuffer buffer, long lba) {

        if (buffer.remaining() % __Disk.SectorSize() != 0) {
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        }

        int maxSectors = 4096;

        // Runs above 2,097,152 bytes are written in chunks of that size, each at lba plus its byte
        // offset divided by the sector size.
        if(buffer.remaining() <= maxSectors * 512) {
            int res = __Disk.DoWriteSectors(buffer.slice(), -1, __Disk.LBA48Supported(), lba, buffer.remaining() / __Disk.SectorSize());
            buffer.position(buffer.limit());
            return res;
        }

        return ConsumeBuffer.IterateOverByteBuffer(buffer, maxSectors * 512, new ConsumeBuffer.IConsumer() {
            @Override
            public int Consume(ByteBuffer buffer, long startOffset) {

                int res = __Disk.DoWriteSectors(buffer.slice(), -1, __Disk.LBA48Supported(), lba + startOffset / __Disk.SectorSize(), buffer.remaining() / __Disk.SectorSize());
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

        // A failed read returns before anything is written to the disk.
        if(result != 0)
            return result;

        wholeSector.position(offsetIntoLba).limit(wholeSector.position() + len);
        // Copies the caller's len bytes over that window and advances the caller's buffer by len;
        // with offsetIntoLba 488 and len 24, only bytes 488 to 511 change.
        wholeSector.put(buffer);
        // The whole sector is written back, from its first byte.
        wholeSector.clear();

        return __Disk.DoWriteSectors(wholeSector, -1, __Disk.LBA48Supported(), lba, 1);
    }
}
