/*
 * Stand-in for the exFAT part of the modified fat32-lib that this code was written against; no
 * registry serves it. A file's data: contiguous clusters for NoFatChain, else the FAT chain.
 */
package de.waldheinz.fs.exfat;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NodeFile implements FsFile {

    private final ExFatFileSystem __Fs;
    private final long __FirstCluster;
    private final long __Length;
    private final boolean __NoFatChain;
    private long[] __Chain;
    private boolean __Cached;

    NodeFile(ExFatFileSystem fs, long firstCluster, long length, boolean noFatChain) {
        __Fs = fs;
        __FirstCluster = firstCluster;
        __Length = length;
        __NoFatChain = noFatChain;
    }

    @Override
    public long getLength() {
        return __Length;
    }

    @Override
    public boolean getIsCached() {
        return __Cached;
    }

    @Override
    public void setCached() {
        __Cached = true;
    }

    @Override
    public void readAllocatedChain() throws IOException {
        long bytesPerCluster = __Fs.getBootSector().getBytesPerCluster();
        if (__NoFatChain || __FirstCluster == 0) {
            int count = __FirstCluster == 0 ? 0 : (int) ((__Length + bytesPerCluster - 1) / bytesPerCluster);
            __Chain = new long[count];
            for (int i = 0; i < count; i++) {
                __Chain[i] = __FirstCluster + i;
            }
        } else {
            __Chain = __Fs.ReadFatChain(__FirstCluster);
        }
    }

    /** The bytes its clusters hold. */
    long AllocatedLength() throws IOException {
        if (__Chain == null) {
            readAllocatedChain();
        }
        return __Chain.length * __Fs.getBootSector().getBytesPerCluster();
    }

    @Override
    public void read(long offset, ByteBuffer dest, int size) throws IOException {
        Transfer(offset, dest, size, false);
    }

    @Override
    public void write(long offset, ByteBuffer src, int size) throws IOException {
        Transfer(offset, src, size, true);
    }

    /**
     * Moves size bytes between the buffer's position and the file, one cluster piece at a time;
     * the buffer's limit is restored afterwards.
     */
    private void Transfer(long offset, ByteBuffer buffer, int size, boolean write) throws IOException {
        if (__Chain == null) {
            readAllocatedChain();
        }
        long bytesPerCluster = __Fs.getBootSector().getBytesPerCluster();
        if (offset < 0 || size < 0 || offset + size > __Chain.length * bytesPerCluster) {
            throw new ExFatCantGetClusterForOffsetException(String.format(
                    "No cluster for bytes %d..%d of a file of %d clusters", offset, offset + size, __Chain.length));
        }
        int limit = buffer.limit();
        int end = buffer.position() + size;
        try {
            while (buffer.position() < end) {
                long inCluster = offset % bytesPerCluster;
                int piece = (int) Math.min(end - buffer.position(), bytesPerCluster - inCluster);
                long devOffset = __Fs.ClusterOffset(__Chain[(int) (offset / bytesPerCluster)]) + inCluster;
                int next = buffer.position() + piece;
                buffer.limit(next);
                if (write) {
                    __Fs.Device().write(devOffset, buffer);
                } else {
                    __Fs.Device().read(devOffset, buffer);
                }
                buffer.limit(limit).position(next);
                offset += piece;
            }
        } finally {
            buffer.limit(limit);
        }
    }
}
