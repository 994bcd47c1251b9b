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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest {

    @TempDir
    Path __Dir;

    /** A disk whose reads answer a chosen device code, or abort the operation. */
    static class FailingDisk extends FileDisk {

        int __ReadCode;
        boolean __AbortOnRead;

        FailingDisk(Path path) throws IOException {
            super(FileDisk.Create(path, 64).Path());
        }

        @Override
        public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
            if (__AbortOnRead) {
                AbortCurrentOperation();
            }
            return __ReadCode != 0 ? __ReadCode : super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
        }
    }

    private static byte[] Pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /** Unaligned writes and reads that cross sector boundaries give the bytes back. */
    private static void CheckUnalignedRoundTrip(BlockDevice device, FileDisk disk) throws IOException {
        assertEquals(512, device.getSectorSize());
        assertEquals(64 * 512, device.getSize());
        device.write(0, ByteBuffer.wrap(Pattern(4096, 1)));
        byte[] data = Pattern(1000, 7);
        device.write(100, ByteBuffer.wrap(data));
        assertEquals(DiskResult.Ok, disk.LastWriteResult().DiskResult());

        ByteBuffer back = ByteBuffer.allocate(1000);
        device.read(100, back);
        assertEquals(DiskResult.Ok, disk.LastReadResult().DiskResult());
        assertArrayEquals(data, back.array());
        ByteBuffer around = ByteBuffer.allocate(1200);
        device.read(0, around);
        assertArrayEquals(java.util.Arrays.copyOfRange(Pattern(4096, 1), 1100, 1200), java.util.Arrays.copyOfRange(around.array(), 1100, 1200));
        assertArrayEquals(java.util.Arrays.copyOfRange(Pattern(4096, 1), 0, 100), java.util.Arrays.copyOfRange(around.array(), 0, 100));

        device.close();
        assertTrue(device.isClosed());
    }

    @Test
    void BlockDeviceMovesUnalignedSpans() throws IOException {
        FileDisk disk = FileDisk.Create(__Dir.resolve("d"), 64);
        CheckUnalignedRoundTrip(new ATADiskBlockDevice(disk), disk);
    }

    @Test
    void OlderBlockDeviceMovesUnalignedSpans() throws IOException {
        FileDisk disk = FileDisk.Create(__Dir.resolve("d"), 64);
        CheckUnalignedRoundTrip(new FileSystems.ATADiskBlockDevice(disk), disk);
    }

    @Test
    void ReadableReadsAndThrowsOnDeviceError() throws IOException {
        FailingDisk disk = new FailingDisk(__Dir.resolve("d"));
        new ATADiskBlockDevice(disk).write(510, ByteBuffer.wrap(Pattern(20, 3)));
        BlockDeviceReadable readable = new BlockDeviceReadable(new ATADiskBlockDevice(disk));
        assertEquals(64 * 512, readable.Size());
        ByteBuffer buffer = ByteBuffer.allocate(20);
        assertEquals(20, readable.Read(buffer, 510));
        assertArrayEquals(Pattern(20, 3), buffer.array());

        disk.__ReadCode = 0x51 | (0x40 << 8);
        ReadableATAResultException error = assertThrows(ReadableATAResultException.class, () -> readable.Read(ByteBuffer.allocate(20), 0));
        assertEquals(DiskResult.Error, error.Result().DiskResult());
    }

    @Test
    void DeviceCodesAndAbortBecomeResults() throws IOException {
        FailingDisk disk = new FailingDisk(__Dir.resolve("d"));
        for (BlockDevice device : new BlockDevice[] { new ATADiskBlockDevice(disk), new FileSystems.ATADiskBlockDevice(disk) }) {
            disk.__ReadCode = 0x10000;
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Timeout, disk.LastReadResult().DiskResult());

            disk.__ReadCode = 0x51 | (0x04 << 8);
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Error, disk.LastReadResult().DiskResult());

            disk.__ReadCode = 0;
            device.write(64 * 512 - 100, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Error, disk.LastWriteResult().DiskResult());

            disk.__AbortOnRead = true;
            device.read(0, ByteBuffer.allocate(512));
            assertEquals(DiskResult.Aborted, disk.LastReadResult().DiskResult());
            assertFalse(disk.IsAborted());
            disk.__AbortOnRead = false;
        }
    }

    @Test
    void PoolRefusesWhenExhaustedAndTakesBuffersBack() throws Exception {
        List<CopyBuffer> taken = new ArrayList<>();
        try {
            while (true) {
                taken.add(CopyBufferManager.Instance().Allocate(1));
            }
        } catch (CopyBufferAllocationException exhausted) {
            assertFalse(taken.isEmpty());
        }
        CopyBuffer last = taken.remove(taken.size() - 1);
        CopyBufferManager.Instance().Free(last);
        CopyBufferManager.Instance().Free(last);
        taken.add(CopyBufferManager.Instance().Allocate(1));
        assertThrows(CopyBufferAllocationException.class, () -> CopyBufferManager.Instance().Allocate(1));
        taken.forEach(CopyBufferManager.Instance()::Free);
    }
}
