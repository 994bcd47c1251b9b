/*
 * Stand-in for the exFAT part of the modified fat32-lib that this code was written against; no
 * registry serves it. The fields of an exFAT boot sector that the reader uses.
 */
package de.waldheinz.fs.exfat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class BootSector {

    static final int SIZE = 512;

    private final int __BytesPerSectorShift;
    private final int __SectorsPerClusterShift;
    private final long __FatOffset;
    private final long __ClusterHeapOffset;
    private final long __ClusterCount;
    private final long __RootDirectoryCluster;

    private BootSector(ByteBuffer sector) {
        __FatOffset = Integer.toUnsignedLong(sector.getInt(80));
        __ClusterHeapOffset = Integer.toUnsignedLong(sector.getInt(88));
        __ClusterCount = Integer.toUnsignedLong(sector.getInt(92));
        __RootDirectoryCluster = Integer.toUnsignedLong(sector.getInt(96));
        __BytesPerSectorShift = sector.get(108);
        __SectorsPerClusterShift = sector.get(109);
    }

    /**
     * The boot sector in the buffer's first 512 bytes, or null when its file system name is not
     * "EXFAT   ".
     */
    static BootSector Parse(ByteBuffer sector) {
        ByteBuffer le = sector.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = new byte[8];
        le.position(3);
        le.get(name);
        if (!"EXFAT   ".equals(new String(name, StandardCharsets.US_ASCII))) {
            return null;
        }
        return new BootSector(le);
    }

    public int getBytesPerSector() {
        return 1 << __BytesPerSectorShift;
    }

    public long getBytesPerCluster() {
        return (long) getBytesPerSector() << __SectorsPerClusterShift;
    }

    /** In bytes from the volume's start. */
    long getFatOffset() {
        return __FatOffset * getBytesPerSector();
    }

    /** In bytes from the volume's start. */
    long getClusterHeapOffset() {
        return __ClusterHeapOffset * getBytesPerSector();
    }

    long getClusterCount() {
        return __ClusterCount;
    }

    long getRootDirectoryCluster() {
        return __RootDirectoryCluster;
    }
}
