package FileSystems.Fuse;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Enums.DiskResult;
import Common.ShellHelper;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.Native;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntConsumer;

/**
 * Exposes a disk as one file in a FUSE mount. Reads and writes of the file go through
 * ATADiskBlockDevice on the disk; a transfer whose disk result is not Ok answers EIO.
 */
public class ATADiskFuseFS {

    private static final String FILE_NAME = "disk";
    private static final int EIO = 5;
    private static final long MOUNT_WAIT_MILLIS = 10000;

    public interface IReadWriteNotification {

        void read(int read);

        void write(int written);
    }

    public final Path FilePath;
    public final Path FilePathAbsolute;

    private final Path __MountDir;
    private final Thread __LoopThread;

    public ATADiskFuseFS(ATADisk disk, Path mountDir) throws IOException {
        this(disk, mountDir, null, 0);
    }

    public ATADiskFuseFS(ATADisk disk, Path mountDir, IReadWriteNotification notification) throws IOException {
        this(disk, mountDir, notification, 0);
    }

    /**
     * Mounts the file system and returns once the file is there. With firstErrorLba above 0 the
     * file ends before that LBA.
     */
    public ATADiskFuseFS(ATADisk disk, Path mountDir, IReadWriteNotification notification, long firstErrorLba) throws IOException {
        __MountDir = mountDir;
        FilePath = mountDir.resolve(FILE_NAME);
        FilePathAbsolute = FilePath.toAbsolutePath();

        final ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
        final long size = (firstErrorLba > 0 ? Math.min(firstErrorLba, disk.SectorCount()) : disk.SectorCount()) * disk.SectorSize();

        IDoReadWrite reader = DiskTransfer(device, disk, false, notification == null ? count -> { } : notification::read);
        IDoReadWrite writer = DiskTransfer(device, disk, true, notification == null ? count -> { } : notification::write);

        __LoopThread = new Thread(() -> {
            int res = Native.MountFuseFs(FILE_NAME, FilePathAbsolute.getParent().toString(), size, reader, writer);
            if (res != 0) {
                AtolaLogger.WriteError("ATADiskFuseFS: FUSE loop on " + __MountDir + " ended with " + res);
            }
        }, "fuse " + mountDir);
        __LoopThread.setDaemon(true);
        __LoopThread.start();

        // An interrupt (an Abort), whether it came during the wait or before it, does not leave
        // the loop thread to mount behind our back: the mount is awaited and taken down again,
        // then the interrupt is set again.
        boolean interrupted = false;
        long deadline = System.currentTimeMillis() + MOUNT_WAIT_MILLIS;
        while (!Files.exists(FilePath)) {
            if (!__LoopThread.isAlive() || System.currentTimeMillis() >= deadline) {
                throw new IOException("FUSE mount at " + mountDir + " did not come up");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted || Thread.interrupted()) {
            try {
                unmount();
            } catch (InterruptedException e) {
                // a second interrupt; the flag is set again below
            }
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while mounting " + mountDir);
        }
    }

    /**
     * Moves the FUSE buffer through the block device; answers the bytes moved, or -EIO when the
     * disk's last result is not Ok.
     */
    private static IDoReadWrite DiskTransfer(ATADiskBlockDevice device, ATADisk disk, boolean write, IntConsumer notify) {
        return (offset, buffer) -> {
            try {
                int count = buffer.remaining();
                if (write) {
                    device.write(offset, buffer);
                } else {
                    device.read(offset, buffer);
                }
                if ((write ? disk.LastWriteResult() : disk.LastReadResult()).DiskResult() != DiskResult.Ok) {
                    return -EIO;
                }
                notify.accept(count);
                return count;
            } catch (IOException e) {
                AtolaLogger.WriteError(e);
                return -EIO;
            }
        };
    }

    /**
     * Unmounts, waits for the FUSE loop to end and removes the emptied mount folder. A pending
     * interrupt (an Abort) is held back meanwhile and set again afterwards.
     */
    public void unmount() throws IOException, InterruptedException {
        boolean interrupted = Thread.interrupted();
        try {
            // Loop devices that still hold the file, with their partition mappings, are released
            // first: a command interrupted by an Abort answers -1, so its caller does not know
            // what it attached, and fusermount refuses a busy mount.
            String loops = ShellHelper.RunShellCommandFull("losetup -n -O NAME -j \"" + FilePathAbsolute + "\"").Output();
            for (String loop : loops.split("\\s+")) {
                if (loop.startsWith("/dev/")) {
                    ShellHelper.RunShellCommandFull("kpartx -d " + loop + "; losetup -d " + loop);
                }
            }
            ShellHelper.ShellResult res = ShellHelper.RunShellCommandFull("fusermount -u \"" + FilePathAbsolute.getParent() + "\"");
            // An interrupt during fusermount answers -1 although it ran; the loop ends once the
            // file system is unmounted.
            if (Thread.interrupted()) {
                interrupted = true;
                __LoopThread.join(MOUNT_WAIT_MILLIS);
            }
            if (res.ExitCode() != 0 && __LoopThread.isAlive()) {
                throw new IOException("fusermount -u " + __MountDir + ": " + res.TrimmedOutput());
            }
            __LoopThread.join();
            Files.deleteIfExists(__MountDir);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
