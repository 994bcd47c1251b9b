package Support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.FileDisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import Common.ShellHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Disks for the tests: sparse FileDisks, partitioned and formatted by the system tools.
 */
public final class TestDisks {

    private TestDisks() {
    }

    public static String Run(String command) {
        ShellHelper.ShellResult res = ShellHelper.RunShellCommandFull(command);
        if (res.ExitCode() != 0) {
            throw new IllegalStateException(command + " failed: " + res.Output());
        }
        return res.TrimmedOutput();
    }

    /**
     * A disk of mib MiB whose GPT holds one partition from LBA 2048 on, formatted exFAT with the
     * given cluster size (mkfs.exfat -c) unless that is null.
     */
    public static FileDisk GptDisk(Path dir, String name, long mib, String clusterSize) throws IOException {
        Path file = dir.resolve(name);
        FileDisk.Create(file, mib * 2048).Close(1);
        Run("sgdisk --new 1:2048:0 --typecode 1:0700 " + file);
        if (clusterSize != null) {
            String loop = Run("losetup -f --show -o " + 2048 * 512 + " " + file);
            try {
                Run("/usr/sbin/mkfs.exfat -c " + clusterSize + " " + loop);
            } finally {
                Run("losetup -d " + loop);
            }
        }
        return new FileDisk(file);
    }

    /** exfatprogs' fsck.exfat -n on partition 1 (from LBA 2048) of the disk file. */
    public static String FsckPartition(Path file) {
        String loop = Run("losetup -f --show -o " + 2048 * 512 + " " + file);
        try {
            return Run("fsck.exfat -n " + loop);
        } finally {
            Run("losetup -d " + loop);
        }
    }

    /**
     * Reads length bytes at offset of a file on partition 1's exFAT through exfat-fuse, an
     * independent reader; the array's first 8 bytes give the file's size.
     */
    public static ByteBuffer ReadWithExFatFuse(Path file, String name, long offset, int length) throws IOException {
        Path mount = Files.createTempDirectory("exfat-fuse");
        String loop = Run("losetup -f --show -o " + 2048 * 512 + " " + file);
        try {
            Run("mount.exfat-fuse -o ro " + loop + " " + mount);
            try (RandomAccessFile image = new RandomAccessFile(mount.resolve(name).toFile(), "r")) {
                ByteBuffer result = ByteBuffer.allocate(8 + length).putLong(image.length());
                image.seek(offset);
                image.readFully(result.array(), 8, length);
                return result;
            } finally {
                Run("fusermount -u " + mount);
            }
        } finally {
            Run("losetup -d " + loop);
            Files.delete(mount);
        }
    }

    /** ReadSectors of count sectors at lba, which must succeed; the pool buffer goes back. */
    public static byte[] ReadSectors(ATADisk disk, long lba, int count) throws ATADeviceException {
        CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, 1000);
        try {
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            byte[] data = new byte[count * 512];
            buffer.Get(data, 0);
            return data;
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
    }
}
