/*
 * Stand-in for the modified fat32-lib with exFAT support that this code was written against; no
 * registry serves it. A file's contents, addressed in bytes.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FsFile {

    long getLength();

    /**
     * Reads size bytes at offset into dest from its position, advancing it.
     */
    void read(long offset, ByteBuffer dest, int size) throws IOException;

    /**
     * Writes size bytes from src's position at offset, advancing it.
     */
    void write(long offset, ByteBuffer src, int size) throws IOException;

    boolean getIsCached();

    void setCached();

    /**
     * Reads the file's cluster chain once, so later transfers need not follow it again.
     */
    void readAllocatedChain() throws IOException;
}
