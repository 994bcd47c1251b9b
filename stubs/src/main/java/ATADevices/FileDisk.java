/*
 * Stand-in for a physical disk, which the code drives in the field as hardware: an ATADisk whose
 * 512-byte sectors live in a regular (sparse) file.
 */
package ATADevices;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileDisk extends ATADisk {

    /** Status DRDY|DSC|ERR with error IDNF: the sectors asked for are not on the disk. */
    public static final int CODE_ID_NOT_FOUND = 0x51 | (0x10 << 8);

    /** Status DRDY|DSC|ERR with error ABRT: the transfer failed or the disk is closed. */
    public static final int CODE_ABORTED = 0x51 | (0x04 << 8);

    private static final int SECTOR_SIZE = 512;

    private final Path __Path;
    private final long __SectorCount;
    // A RandomAccessFile, not a FileChannel: an interrupt of a thread that uses the disk (an
    // Abort) must not close it, as it closes no real disk.
    private RandomAccessFile __File;

    /**
     * Opens the disk held in an existing file.
     */
    public FileDisk(Path path) throws IOException {
        __Path = path;
        __File = new RandomAccessFile(path.toFile(), "rw");
        __SectorCount = __File.length() / SECTOR_SIZE;
    }

    /**
     * Creates a sparse file of sectorCount sectors when none is there, and opens it.
     */
    public static FileDisk Create(Path path, long sectorCount) throws IOException {
        if (!Files.exists(path)) {
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
                file.setLength(sectorCount * SECTOR_SIZE);
            }
        }
        return new FileDisk(path);
    }

    public Path Path() {
        return __Path;
    }

    @Override
    public int SectorSize() {
        return SECTOR_SIZE;
    }

    @Override
    public long SectorCount() {
        return __SectorCount;
    }

    @Override
    public boolean LBA48Supported() {
        return true;
    }

    @Override
    public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        return Transfer(buffer, LBA, LBCount, false);
    }

    @Override
    public synchronized int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        return Transfer(buffer, LBA, LBCount, true);
    }

    private int Transfer(ByteBuffer buffer, long LBA, int LBCount, boolean write) {
        if (__File == null) {
            return CODE_ABORTED;
        }
        if (LBA < 0 || LBCount <= 0 || LBA + LBCount > __SectorCount || buffer.remaining() < LBCount * SECTOR_SIZE) {
            return CODE_ID_NOT_FOUND;
        }
        byte[] bytes = new byte[LBCount * SECTOR_SIZE];
        try {
            __File.seek(LBA * SECTOR_SIZE);
            if (write) {
                buffer.duplicate().get(bytes);
                __File.write(bytes);
            } else {
                __File.readFully(bytes);
                buffer.duplicate().put(bytes);
            }
        } catch (IOException e) {
            return CODE_ABORTED;
        }
        buffer.position(buffer.position() + bytes.length);
        return 0;
    }

    @Override
    public synchronized int DeviceHandle() {
        return __File == null ? -1 : 1;
    }

    @Override
    public synchronized void Close(int deviceId) {
        try {
            if (__File != null) {
                __File.close();
            }
        } catch (IOException e) {
            Common.AtolaLogger.WriteError(e);
        }
        __File = null;
    }

    @Override
    public String GetInformationId() {
        return "FileDisk " + __Path;
    }

    /**
     * The port is attached while the disk's file exists.
     */
    @Override
    public Channel Channel() {
        return new Channel(() -> Files.exists(__Path));
    }
}
