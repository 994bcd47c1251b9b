/*
 * Tests the block-device adapters over file-backed disks. Unaligned byte spans must round-trip
 * through both adapters, and BlockDeviceReadable must read and turn a device error into
 * ReadableATAResultException. Device codes and aborts must map to Timeout, Error and Aborted
 * results, and the copy-buffer pool must refuse allocation once exhausted. FailingDisk injects
 * faults by overriding the sector read, and most checks look at the disk's last read or write
 * result rather than at exceptions.
 */
package FileSystems.BlockDevice;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.FileDisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.DiskResult;
import Common.ReadableATAResultException;

import de.waldheinz.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest {

    @TempDir
    Path __Dir;

    /** A disk whose reads of sector __FailingLba answer a chosen device code, or abort the operation. */
    static class FailingDisk extends FileDisk {

        /**
         * Nonzero makes any read covering __FailingLba return this code instead of reading.
         */
        int __ReadCode;
        long __FailingLba;
        boolean __AbortOnRead;

        FailingDisk(Path path) throws IOException {
            // A 64-sector file is created first and then opened by path, so each FailingDisk holds
            // 64 * 512 bytes.
            super(FileDisk.Create(path, 64).Path());
        }

        @Override
        public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
            // The abort is raised from inside the read itself, so it lands while the operation is
            // in progress.
            if (__AbortOnRead) {
                AbortCurrentOperation();
            }
            // A request fails only when its range [LBA, LBA + LBCount) covers the failing sector:
            // with __FailingLba 10, a read of 4 sectors from LBA 8 fails, one from LBA 11 does
            // not.
            return __ReadCode != 0 && LBA <= __FailingLba && __FailingLba < LBA + LBCount ? __ReadCode : super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
        }
    }

    private static byte[] Pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < data.length; i++) {
            // Byte i is the low 8 bits of i * 31 + seed, so different seeds give different
            // contents at the same offset.
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /**
     * Unaligned writes and reads that cross sector boundaries give the bytes back; a span over
     * 2 MiB, from a buffer whose position is past 512, lands on its own sectors.
     */
    private static void CheckUnalignedRoundTrip(BlockDevice device, FileDisk disk) throws IOException {
        assertEquals(512, device.getSectorSize());
        assertEquals(8192 * 512, device.getSize());
        // Sectors 0-7 get a known pattern so the bytes around the unaligned write can be checked
        // for damage.
        device.write(0, ByteBuffer.wrap(Pattern(4096, 1)));
        byte[] data = Pattern(1000, 7);
        // Bytes 100-1099 start inside sector 0 and end inside sector 2, so both edge sectors must
        // be merged with what they already hold.
        device.write(100, ByteBuffer.wrap(data));
        assertEquals(DiskResult.Ok, disk.LastWriteResult().DiskResult());

        ByteBuffer back = ByteBuffer.allocate(1000);
        device.read(100, back);
        assertEquals(DiskResult.Ok, disk.LastReadResult().DiskResult());
        assertArrayEquals(data, back.array());
        ByteBuffer around = ByteBuffer.allocate(1200);
        device.read(0, around);
        // Bytes 1100-1199 of sector 2 and 0-99 of sector 0 must still hold the first pattern.
        assertArrayEquals(java.util.Arrays.copyOfRange(Pattern(4096, 1), 1100, 1200), java.util.Arrays.copyOfRange(around.array(), 1100, 1200));
        assertArrayEquals(java.util.Arrays.copyOfRange(Pattern(4096, 1), 0, 100), java.util.Arrays.copyOfRange(around.array(), 0, 100));

        // 4104 sectors is 2,101,248 bytes, just over 2 MiB (2,097,152); the first 1024 bytes are
        // skipped through the buffer position.
        byte[] big = Pattern(1024 + 4104 * 512, 9);
        byte[] span = java.util.Arrays.copyOfRange(big, 1024, big.length);
        device.write(1000 * 512, ByteBuffer.wrap(big).position(1024));
        assertEquals(DiskResult.Ok, disk.LastWriteResult().DiskResult());
        byte[] file = Files.readAllBytes(disk.Path());
        // The span lands on sectors 1000 to 5103; the first byte of sector 5104 is still zero, so
        // nothing spilled past its end.
        assertArrayEquals(span, java.util.Arrays.copyOfRange(file, 1000 * 512, 5104 * 512));
        assertEquals(0, file[5104 * 512]);
        // Reading into position 1024 checks that the adapter fills from the buffer's position, not
        // from index 0.
        ByteBuffer bigBack = ByteBuffer.allocate(big.length).position(1024);
        device.read(1000 * 512, bigBack);
        assertArrayEquals(span, java.util.Arrays.copyOfRange(bigBack.array(), 1024, big.length));

        device.close();
        assertTrue(device.isClosed());
    }

    @Test
    void BlockDeviceMovesUnalignedSpans() throws IOException {
        FileDisk disk = FileDisk.Create(__Dir.resolve("d"), 8192);
        CheckUnalignedRoundTrip(new ATADiskBlockDevice(disk), disk);
    }

    @Test
    void OlderBlockDeviceMovesUnalignedSpans() throws IOException {
        FileDisk disk = FileDisk.Create(__Dir.resolve("d"), 8192);
        // The same checks run against the adapter in the FileSystems package.
        CheckUnalignedRoundTrip(new FileSystems.ATADiskBlockDevice(disk), disk);
    }

    @Test
    void ReadableReadsAndThrowsOnDeviceError() throws IOException {
        FailingDisk disk = new FailingDisk(__Dir.resolve("d"));
        // Bytes 510-529 straddle sectors 0 and 1.
        new ATADiskBlockDevice(disk).write(510, ByteBuffer.wrap(Pattern(20, 3)));
        BlockDeviceReadable readable = new BlockDeviceReadable(new ATADiskBlockDevice(disk));
        assertEquals(64 * 512, readable.Size());
        ByteBuffer buffer = ByteBuffer.allocate(20);
        assertEquals(20, readable.Read(buffer, 510));
        assertArrayEquals(Pattern(20, 3), buffer.array());

        // A device error in the head of a longer span is not hidden by the whole sectors after it.
        disk.__ReadCode = 0x51 | (0x40 << 8);
        // Offset 5220 lies in sector 10 (5220 = 10 * 512 + 100), so the 1436-byte read's partial
        // head is the failing sector; its end, 6656, is exactly sector 13.
        disk.__FailingLba = 10;
        ReadableATAResultException error = assertThrows(ReadableATAResultException.class, () -> readable.Read(ByteBuffer.allocate(1436), 5220));
        assertEquals(DiskResult.Error, error.Result().DiskResult());
        // The write's partial head needs a read of sector 10, and that injected failure must show
        // as the write's result.
        new ATADiskBlockDevice(disk).write(5220, ByteBuffer.allocate(1000));
        assertEquals(DiskResult.Error, disk.LastWriteResult().DiskResult());
    }

    @Test
    void DeviceCodesAndAbortBecomeResults() throws IOException {
        FailingDisk disk = new FailingDisk(__Dir.resolve("d"));
        for (BlockDevice device : new BlockDevice[] { new ATADiskBlockDevice(disk), new FileSystems.ATADiskBlockDevice(disk) }) {
            // The test expects code 0x10000 to map to Timeout, and 0x51 with a second byte of 0x04
            // to map to Error.
            disk.__ReadCode = 0x10000;
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Timeout, disk.LastReadResult().DiskResult());

            disk.__ReadCode = 0x51 | (0x04 << 8);
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Error, disk.LastReadResult().DiskResult());

            disk.__ReadCode = 0;
            // 512 bytes from 64 * 512 - 100 run 412 bytes past the 64-sector disk, which must give
            // Error with no read fault injected.
            device.write(64 * 512 - 100, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Error, disk.LastWriteResult().DiskResult());

            disk.__AbortOnRead = true;
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Aborted, disk.LastReadResult().DiskResult());
            // After reporting Aborted, the disk's abort flag must be cleared again.
            assertFalse(disk.IsAborted());
            // Reset so the next adapter in the loop starts without the abort.
            disk.__AbortOnRead = false;
        }
    }

    @Test
    void PoolRefusesWhenExhaustedAndTakesBuffersBack() throws Exception {
        List<CopyBuffer> taken = new ArrayList<>();
        try {
            // Allocating until the pool throws leaves it full, whatever its size.
            while (true) {
                taken.add(CopyBufferManager.Instance().Allocate(1));
            }
        } catch (CopyBufferAllocationException exhausted) {
            assertFalse(taken.isEmpty());
        }
        CopyBuffer last = taken.remove(taken.size() - 1);
        CopyBufferManager.Instance().Free(last);
        // Freeing the same buffer twice must not return it twice: after one new allocation, the
        // next one must fail.
        CopyBufferManager.Instance().Free(last);
        taken.add(CopyBufferManager.Instance().Allocate(1));
        assertThrows(CopyBufferAllocationException.class, () -> CopyBufferManager.Instance().Allocate(1));
        // Returns every buffer so the shared singleton pool is usable by other tests.
        taken.forEach(CopyBufferManager.Instance()::Free);
    }
}
