/*
 * Stand-in for the exFAT part of the modified fat32-lib that this code was written against; no
 * registry serves it. An exFAT volume on a BlockDevice at a byte offset: boot sector, FAT,
 * allocation bitmap and root directory.
 */
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ExFatFileSystem {

    private static final long FIRST_CLUSTER = 2;

    private final BlockDevice __Device;
    private final long __Offset;
    private final BootSector __BootSector;
    private final ExFatDirectory __Root;

    private ExFatFileSystem(BlockDevice device, long offset, BootSector bootSector) throws IOException {
        __Device = device;
        __Offset = offset;
        __BootSector = bootSector;
        __Root = new ExFatDirectory(this, new NodeFile(this, bootSector.getRootDirectoryCluster(), 0, false));
    }

    /**
     * Opens the volume whose boot sector lies at offset bytes on the device; null when that sector
     * is not an exFAT boot sector.
     */
    public static ExFatFileSystem read(BlockDevice device, long offset) throws IOException {
        ByteBuffer sector = ByteBuffer.allocateDirect(BootSector.SIZE);
        device.read(offset, sector);
        BootSector bootSector = BootSector.Parse(sector.clear());
        return bootSector == null ? null : new ExFatFileSystem(device, offset, bootSector);
    }

    public BootSector getBootSector() {
        return __BootSector;
    }

    public ExFatDirectory getRoot() {
        return __Root;
    }

    BlockDevice Device() {
        return __Device;
    }

    /** The device byte offset where the cluster's data starts. */
    long ClusterOffset(long cluster) {
        return __Offset + __BootSector.getClusterHeapOffset() + (cluster - FIRST_CLUSTER) * __BootSector.getBytesPerCluster();
    }

    /** The clusters of a FAT chain from firstCluster up to its end. */
    long[] ReadFatChain(long firstCluster) throws IOException {
        ArrayList<Long> chain = new ArrayList<>();
        ByteBuffer entry = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        long cluster = firstCluster;
        long lastCluster = __BootSector.getClusterCount() + 1;
        while (cluster >= FIRST_CLUSTER && cluster <= lastCluster && chain.size() <= lastCluster) {
            chain.add(cluster);
            entry.clear();
            __Device.read(__Offset + __BootSector.getFatOffset() + cluster * 4, entry);
            cluster = Integer.toUnsignedLong(entry.getInt(0));
        }
        return chain.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Takes a contiguous run of count free clusters from the allocation bitmap and marks it used.
     * Returns the run's first cluster.
     */
    long AllocateContiguous(NodeFile bitmap, long count) throws IOException {
        long clusters = __BootSector.getClusterCount();
        ByteBuffer bits = ByteBuffer.allocateDirect((int) ((clusters + 7) / 8));
        bitmap.read(0, bits, bits.capacity());
        long runStart = 0;
        for (long i = 0; i < clusters; i++) {
            if ((bits.get((int) (i / 8)) & (1 << (i % 8))) != 0) {
                runStart = i + 1;
            } else if (i - runStart + 1 == count) {
                for (long k = runStart; k <= i; k++) {
                    int index = (int) (k / 8);
                    bits.put(index, (byte) (bits.get(index) | (1 << (k % 8))));
                }
                int first = (int) (runStart / 8);
                int last = (int) (i / 8);
                bitmap.write(first, bits.limit(last + 1).position(first), last - first + 1);
                return runStart + FIRST_CLUSTER;
            }
        }
        throw new IOException("No run of " + count + " free clusters");
    }
}
