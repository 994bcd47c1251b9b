/*
 * Tests DiskAnalyzer.Analyze on sparse FileDisks whose boot records are written by hand with Table
 * and whose partition first sectors are stamped by OemName. ExtendedDisk builds an MBR with an
 * extended-partition chain that includes a loop and an entry past the disk's end. Each test checks
 * the file systems found (name and starting sector), the boot record LBAs, the progress values
 * reported, or that a failed sector read leaves the shared CopyBufferManager pool as it was.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADeviceException;
import ATADevices.Enums.IOMode;
import ATADevices.FileDisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;

import Support.TestDisks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAnalyzerTest {

    @TempDir
    Path __Dir;

    /** Writes a boot record at lba; each entry is {type, start, count}. */
    static void Table(FileDisk disk, long lba, long[]... entries) {
        // Little-endian order so that putInt stores each entry's start and count in the byte order
        // MBR tables use; every byte not set stays zero, so boot flag and CHS fields are empty.
        ByteBuffer sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < entries.length; i++) {
            // Entry i takes 16 bytes from offset 446: type byte at +4, start at +8, count at +12;
            // entry 3's type byte, for example, lands at 446 + 48 + 4 = 498, and a fifth entry
            // would overrun the signature at 510.
            sector.put(446 + 16 * i + 4, (byte) entries[i][0]).putInt(446 + 16 * i + 8, (int) entries[i][1])
                    .putInt(446 + 16 * i + 12, (int) entries[i][2]);
        }
        // 0xAA55 written little-endian gives bytes 55 AA at offsets 510 and 511.
        sector.putShort(510, (short) 0xAA55);
        // DoWriteSectors returns 0 on success; FileDisk returns a nonzero code when lba lies
        // outside the disk.
        assertEquals(0, disk.DoWriteSectors(sector, -1, true, lba, 1));
    }

    private static void OemName(FileDisk disk, long lba, String name) {
        ByteBuffer sector = ByteBuffer.allocate(512);
        // Offset 3 is the OEM name field of a boot sector; the rest of the sector is zero, so only
        // this name sets the sector apart, and any earlier content of that sector is overwritten.
        sector.put(3, name.getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, disk.DoWriteSectors(sector, -1, true, lba, 1));
    }

    /**
     * MBR: NTFS at 100, Linux at 200, extended at 1000, NTFS past the disk's end. EBR 1000: NTFS
     * at 1010, link to 1500. EBR 1500: FAT32 at 1520, a link back to 1000, two more entries.
     */
    private FileDisk ExtendedDisk() throws Exception {
        // 4096 sectors, so the MBR's fourth entry (4000 + 500) runs past the end.
        FileDisk disk = FileDisk.Create(__Dir.resolve("mbr"), 4096);
        Table(disk, 0, new long[] { 0x07, 100, 50 }, new long[] { 0x83, 200, 50 }, new long[] { 0x05, 1000, 2000 },
                new long[] { 0x07, 4000, 500 });
        // EBR starts are relative: the NTFS entry at 10 lies at 1010, and the link at 500 is
        // counted from the extended partition's start 1000, giving the second EBR at 1500.
        Table(disk, 1000, new long[] { 0x07, 10, 100 }, new long[] { 0x05, 500, 600 });
        // Relative to 1500: FAT32 at 1520, the link at 0 points back to 1000, and the two 0x83
        // entries lie at 1800 and 1820.
        Table(disk, 1500, new long[] { 0x0B, 20, 100 }, new long[] { 0x05, 0, 600 }, new long[] { 0x83, 300, 10 },
                new long[] { 0x83, 320, 10 });
        // With parsing on, the first test expects neither partition carrying this name (100 and
        // 1010) in its result list.
        OemName(disk, 100, "NTFS    ");
        OemName(disk, 1010, "NTFS    ");
        return disk;
    }

    private static List<String> Describe(FileSystem[] fileSystems) {
        List<String> found = new ArrayList<>();
        for (FileSystem fs : fileSystems) {
            // Name and relative start in array order, so the comparisons also check the order the
            // analyzer returns.
            found.add(fs.Name() + "@" + fs.Partition().RelativeStartingSector());
        }
        return found;
    }

    @Test
    void AnalyzesPrimaryAndExtendedPartitions() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // progress::add records every progress value the analyzer reports, in order.
        FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(ExtendedDisk(), true, progress::add);

        String unknown = UnknownFileSystemParser.NAME;
        // The extended entries themselves are not listed, the NTFS ones are left out, FAT32 at
        // 1520 without an OEM name is unknown, and the entry past the end is reported as invalid.
        assertEquals(Arrays.asList(unknown + "@200", unknown + "@1520", unknown + "@1800", unknown + "@1820",
                InvalidPartitionParser.NAME + "@4000"), Describe(result.FileSystems()));
        // Each boot record appears once: following the link back from 1500 to 1000 does not add
        // 1000 a second time.
        assertArrayEquals(new long[] { 0, 1000, 1500 }, Arrays.stream(result.BootRecords()).mapToLong(BootRecord::LBA).toArray());
        // Steps of ten, with 90 reported twice and no 100.
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70, 80, 90, 90), progress);
    }

    @Test
    void WithoutParsingEveryPartitionIsUnknown() throws Exception {
        FileDisk disk = ExtendedDisk();
        // With parsing off even this name change has no effect: all seven partitions (100, 200,
        // 4000, 1010, 1520, 1800, 1820) come back as unknown, including the one past the end.
        OemName(disk, 100, "EXFAT   ");
        FileSystem[] fileSystems = DiskAnalyzer.Analyze(disk, false).FileSystems();
        assertEquals(7, fileSystems.length);
        assertTrue(Arrays.stream(fileSystems).allMatch(fs -> fs.Name().equals(UnknownFileSystemParser.NAME)));
    }

    @Test
    void GptWithInvalidHeaderGivesNoFileSystems() throws Exception {
        FileDisk disk = FileDisk.Create(__Dir.resolve("gpt"), 4096);
        // One protective 0xEE entry covering sectors 1 through 4095.
        Table(disk, 0, new long[] { 0xEE, 1, 4095 });
        // Sector 1 starts with zero bytes followed by this name, so it holds no GPT header
        // signature.
        OemName(disk, 1, "NOT PART");
        FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(disk, true);
        assertEquals(0, result.FileSystems().length);
        // The MBR is still reported as a boot record, although no partition comes from it.
        assertEquals(1, result.BootRecords().length);
    }

    /** An unreadable GPT entry sector must not give back the header's buffer, since reused elsewhere. */
    @Test
    void GptEntrySectorErrorFreesNoOtherBuffer() throws Exception {
        // An array so the anonymous subclass can hand the buffer it allocates back to the test.
        CopyBuffer[] other = new CopyBuffer[1];
        // A 4 MiB disk partitioned by sgdisk but not formatted (null cluster size).
        FileDisk disk = new FileDisk(TestDisks.GptDisk(__Dir, "gpt", 4, null).Path()) {
            @Override
            public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
                    throws ATADeviceException {
                // Every sector other than LBA 2, where sgdisk's layout puts the first partition
                // entry sector, is read normally.
                if (LBA != 2) {
                    return super.ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, useReadLong);
                }
                try {
                    // Allocating one buffer before failing gives the pool a buffer that Analyze
                    // did not allocate and must not free.
                    other[0] = CopyBufferManager.Instance().Allocate(1);
                } catch (CopyBufferAllocationException e) {
                    throw new IllegalStateException(e);
                }
                throw new ATADeviceException("LBA 2 cannot be read");
            }
        };
        assertThrows(ATADeviceException.class, () -> DiskAnalyzer.Analyze(disk, true));
        CopyBuffer next = CopyBufferManager.Instance().Allocate(1);
        // If Analyze had returned other[0] to the pool, the next allocation could hand back that
        // same object.
        assertNotSame(other[0], next);
        CopyBufferManager.Instance().Free(next);
        // Both buffers go back so the pool is left as the test found it.
        CopyBufferManager.Instance().Free(other[0]);
    }
}
