/*
 * Formats a 300 MiB sparse FileDisk with ExFatFormatter, ExFatGPTFormatter and GPTFuseFormatter,
 * and checks the result by raw reads of the GPT header and first entry (Gpt), by sgdisk and
 * fsck.exfat, and by reopening through DiskAnalyzer and ExFatImageFile. Several tests cover Abort:
 * after a finished format, during the GPT header write, and as an interrupt during a FUSE mount or
 * unmount. After each test the shell checks in NothingLeftMountedOrAttached make sure no FUSE
 * mount and no loop device remain.
 */
package FileSystems.ExFat.Format;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.FileDisk;

import Common.Block;

import FileSystems.DiskAnalyzer;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFatImageFile;
import FileSystems.FileSystem;
import FileSystems.Fuse.ATADiskFuseFS;

import Support.TestDisks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormattersTest {

    /**
     * 300 MiB in 512-byte sectors: 614400.
     */
    private static final long SECTORS = 300 * 2048;

    @TempDir
    Path __Dir;

    @AfterEach
    void NothingLeftMountedOrAttached() {
        // Run throws on a nonzero exit; an empty losetup -a means no loop device is attached on
        // the whole machine, not only from this test.
        assertFalse(TestDisks.Run("mount").contains("security-fuse"), "a FUSE mount is left");
        assertEquals("", TestDisks.Run("losetup -a"), "a loop device is left");
    }

    private FileDisk Disk() throws Exception {
        return FileDisk.Create(__Dir.resolve("disk"), SECTORS);
    }

    /** The GPT header's backup LBA and partition 1's first and last LBA. */
    private static long[] Gpt(FileDisk disk) {
        // Reads two sectors from LBA 1: the header into bytes 0–511 and the first partition entry
        // into 512–1023.
        ByteBuffer sectors = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, disk.DoReadSectors(sectors, -1, true, true, 1, 2, 1000));
        // Header offset 32 holds the backup header LBA; entry offsets 32 and 40 hold the first and
        // last LBA. A wiped disk reads as {0, 0, 0}.
        return new long[] { sectors.getLong(32), sectors.getLong(512 + 32), sectors.getLong(512 + 40) };
    }

    @Test
    void FormatterWritesGptAndExFat() throws Exception {
        FileDisk disk = Disk();
        // Snapshot of live threads, so that any non-daemon thread started by Format can be waited
        // for and must be gone within 5 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(ExFatFormatter.Format(disk, "CASE 7", 65536, 0));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName() + " outlives the format");
            }
        }
        assertEquals(100, ExFatFormatter.Progress(disk));
        // Matches an sgdisk -p line for partition 1 starting at 2048 with type code 0700.
        assertTrue(TestDisks.Run("sgdisk -p " + disk.Path()).matches("(?s).*\\n\\s+1\\s+2048\\s+\\d+.*0700.*"));
        assertTrue(TestDisks.FsckPartition(disk.Path()).contains("clean"));
        assertTrue(new ExFatImageFile(disk).OpenOrCreateEmpty("case.img"));

        // Abort after a finished format still wipes the GPT header and the first entry.
        ExFatFormatter.Abort(disk);
        assertArrayEquals(new long[] { 0, 0, 0 }, Gpt(disk));
    }

    @Test
    void GptFormatterPutsExFatFrom2048ToTheBackupGpt() throws Exception {
        FileDisk disk = Disk();
        assertTrue(ExFatGPTFormatter.FormatWithGPTAndFuse(disk, "CASE 8", 65536));
        FileSystem[] found = DiskAnalyzer.Analyze(disk, true).FileSystems();
        assertEquals(1, found.length);
        assertInstanceOf(ExFat.class, found[0]);
        assertEquals(2048, found[0].Partition().RelativeStartingSector());
        // The last usable LBA is SECTORS - 34, leaving 33 sectors for the backup entries and
        // header, so the count is 614366 - 2048 + 1 = 612319.
        assertEquals(SECTORS - 34 - 2048 + 1, found[0].Partition().SectorCount());
    }

    @Test
    void GptFuseFormatterReturnsItsPartition() throws Exception {
        FileDisk disk = Disk();
        Block partition = GPTFuseFormatter.Format(disk, "CASE 9");
        // The Block is built from 2048 and 614400 - 34 - 2048 = 612318.
        assertEquals(new Block(2048, SECTORS - 34 - 2048), partition);
        // Backup header at the last sector 614399, and the entry's last LBA must equal the Block's
        // LastLBA().
        assertArrayEquals(new long[] { SECTORS - 1, 2048, partition.LastLBA() }, Gpt(disk));
    }

    @Test
    void FileEndsBeforeTheFirstErrorLba() throws Exception {
        FileDisk disk = Disk();
        long firstErrorLba = 400000;
        assertTrue(ExFatFormatter.Format(disk, "CASE 10", 65536, firstErrorLba));
        // The format treats the disk as ending before LBA 400000: backup header at 399999,
        // partition end at 399966.
        assertArrayEquals(new long[] { firstErrorLba - 1, 2048, firstErrorLba - 34 }, Gpt(disk));
    }

    @Test
    void RefusesOtherSectorSizes() throws Exception {
        // Only the reported sector size changes; the file keeps 512-byte sectors, so refusal must
        // leave sectors 1 and 2 zero.
        FileDisk disk = new FileDisk(Disk().Path()) {
            @Override
            public int SectorSize() {
                return 4096;
            }
        };
        assertFalse(ExFatFormatter.Format(disk, "CASE 11", 65536, 0));
        assertArrayEquals(new long[] { 0, 0, 0 }, Gpt(disk));
    }

    /** Abort comes while sgdisk writes the GPT header; that write, held back, must not outlast the wipe. */
    @Test
    void AbortWipesOnlyAfterTheFormatStopped() throws Exception {
        // aborted is counted down once Abort returns, so the held write waits at most 3 s and the
        // test knows when the wipe has finished.
        CountDownLatch aborted = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        FileDisk disk = new FileDisk(Disk().Path()) {
            @Override
            public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
                // "EFI PART" at LBA 1
                if (LBA <= 1 && LBA + LBCount > 1 && buffer.getLong(buffer.position() + (int) (1 - LBA) * 512) == 0x4546492050415254L
                        && held.compareAndSet(false, true)) {
                    // Abort runs on its own thread while this write waits; the write then goes
                    // through, and the zero GPT checked at the end shows the wipe came after it.
                    new Thread(() -> { ExFatFormatter.Abort(this); aborted.countDown(); }).start();
                    try {
                        aborted.await(3, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.DoWriteSectors(buffer, deviceId, LBA48Supported, LBA, LBCount);
            }
        };
        assertFalse(ExFatFormatter.Format(disk, "CASE 12", 65536, 0));
        // Waits for the Abort thread to finish before reading the GPT.
        aborted.await();
        assertArrayEquals(new long[] { 0, 0, 0 }, Gpt(disk));
    }

    /** An Abort's interrupt while mounting or unmounting leaves no mount, loop device or folder. */
    @Test
    void InterruptedMountAndUnmountLeaveNothing() throws Exception {
        FileDisk disk = Disk();
        Path first = Files.createDirectory(__Dir.resolve("first"));
        // The interrupt flag is set before construction, so the mount attempt fails with an
        // IOException.
        Thread.currentThread().interrupt();
        assertThrows(IOException.class, () -> new ATADiskFuseFS(disk, first));
        // Thread.interrupted both checks that the flag was still set and clears it before the next
        // step.
        assertTrue(Thread.interrupted());
        assertFalse(Files.exists(first));

        Path second = Files.createDirectory(__Dir.resolve("second"));
        ATADiskFuseFS fuseFs = new ATADiskFuseFS(disk, second);
        // as a format interrupted in "losetup -f --show" leaves it
        TestDisks.Run("losetup -f " + fuseFs.FilePathAbsolute);
        Thread.currentThread().interrupt();
        fuseFs.unmount();
        assertTrue(Thread.interrupted());
        assertFalse(Files.exists(second));
    }
}
