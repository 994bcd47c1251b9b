/*
 * Tests ExFatImageFile, which keeps a sector image as a file on a disk's only exFAT partition.
 * Disks come from TestDisks.GptDisk, formatted by mkfs.exfat. Sectors written through one instance
 * are read back through a second, and the file is then checked from outside by fsck.exfat and
 * exfat-fuse. The other tests cover a read past the file's end and the ExFATForeginFormatException
 * messages for unsuitable disks.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.FileDisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;

import Support.TestDisks;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatImageFileTest {

    @TempDir
    Path __Dir;

    private static byte[] Pattern(long lba, int sectors) {
        byte[] data = new byte[sectors * 512];
        for (int i = 0; i < data.length; i++) {
            // The low byte of lba * 7 + i * 13, so bytes differ both within a sector and between
            // sectors.
            data[i] = (byte) (lba * 7 + i * 13);
        }
        return data;
    }

    @Test
    void ImageFileKeepsSectorsAcrossReopen() throws Exception {
        FileDisk disk = TestDisks.GptDisk(__Dir, "disk", 300, "32M");
        ExFatImageFile image = new ExFatImageFile(disk);
        assertTrue(image.OpenOrCreateEmpty("case.img"));
        // 64 MiB gives 131072 sectors, numbered 0 to 131071.
        image.CreateFromEmpty(64L << 20);
        // The first and last sector and the two on either side of 65536.
        long[] lbas = { 0, 65535, 65536, 131071 };
        for (long lba : lbas) {
            assertEquals(DiskResult.Ok, image.WriteSectors(Pattern(lba, 1), lba, 1).DiskResult());
        }
        for (long lba : lbas) {
            assertArrayEquals(Pattern(lba, 1), TestDisks.ReadSectors(image, lba, 1));
        }

        ExFatImageFile reopened = new ExFatImageFile(disk);
        // For an existing file this returns its length in bytes.
        assertEquals(64L << 20, reopened.CheckPrepareGetLength("case.img"));
        // false here means the file was found rather than created, so the differently cased name
        // matches case.img.
        assertFalse(reopened.OpenOrCreateEmpty("CASE.IMG"));
        assertEquals(131072, reopened.SectorCount());
        for (long lba : lbas) {
            assertArrayEquals(Pattern(lba, 1), TestDisks.ReadSectors(reopened, lba, 1));
        }
        // A missing file gives -1.
        assertEquals(-1, reopened.CheckPrepareGetLength("no-such-file.img"));
        // The disk is closed before fsck.exfat and exfat-fuse use the file.
        disk.Close(disk.DeviceHandle());
        assertTrue(TestDisks.FsckPartition(__Dir.resolve("disk")).contains("clean. directories 1, files 1"), "fsck.exfat -n");
        // Image sector 65536 begins at byte offset 65536 × 512; the returned buffer holds the file
        // size and then the sector.
        ByteBuffer listed = TestDisks.ReadWithExFatFuse(__Dir.resolve("disk"), "case.img", 65536L * 512, 512);
        assertEquals(64L << 20, listed.getLong(0));
        assertArrayEquals(Pattern(65536, 1), Arrays.copyOfRange(listed.array(), 8, 520));
    }

    @Test
    void ReadPastTheFileIsATimeoutWithNoData() throws Exception {
        FileDisk disk = TestDisks.GptDisk(__Dir, "disk", 200, "32M");
        FileSystem[] found = DiskAnalyzer.Analyze(disk, true).FileSystems();
        assertEquals(1, found.length);
        assertInstanceOf(ExFat.class, found[0]);
        assertEquals(2048, found[0].Partition().RelativeStartingSector());

        ExFatImageFile image = new ExFatImageFile(disk);
        image.OpenOrCreateEmpty("small.img");
        // A 1 MiB file holds 2048 sectors, so sector 65536 lies far past its end.
        image.CreateFromEmpty(1L << 20);
        CopyBuffer buffer = image.ReadSectors(65536, 1, IOMode.DMA, 1000);
        // A Timeout result with no data, rather than an Error.
        assertEquals(DiskResult.Timeout, buffer.Result().DiskResult());
        assertEquals(0, buffer.Size());
        CopyBufferManager.Instance().Free(buffer);
    }

    private static void AssertRefused(FileDisk disk, String message) {
        // Construction alone must fail, with exactly this message.
        assertEquals(message, assertThrows(ExFATForeginFormatException.class, () -> new ExFatImageFile(disk)).getMessage());
    }

    @Test
    void RefusesDisksWithoutTheOneSuitableExFat() throws Exception {
        // 4096 zero sectors, so there is no partition table at all.
        FileDisk blank = FileDisk.Create(__Dir.resolve("blank"), 4096);
        AssertRefused(blank, "Device has no partitions");
        // One Linux-type partition: a partition exists, but it is not exFAT.
        DiskAnalyzerTest.Table(blank, 0, new long[] { 0x83, 100, 100 });
        AssertRefused(blank, "No exFAT partition on disk");
        // Two partitions are refused for their count, whatever their type.
        DiskAnalyzerTest.Table(blank, 0, new long[] { 0x83, 100, 100 }, new long[] { 0x83, 300, 100 });
        AssertRefused(blank, "Device has more than one partition");
        // A 64 MiB exFAT formatted with 1M clusters is refused with a message asking for 65536.
        AssertRefused(TestDisks.GptDisk(__Dir, "small-clusters", 64, "1M"),
                "Wrong cluster size. Please format disk using 65536 cluster size.");
    }
}
