/*
 * Stand-in for the modified fat32-lib with exFAT support that this code was written against; no
 * registry serves it. A device addressed in bytes.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BlockDevice {

    long getSize() throws IOException;

    /**
     * Reads dest.remaining() bytes at devOffset into dest.
     */
    void read(long devOffset, ByteBuffer dest) throws IOException;

    /**
     * Writes src.remaining() bytes at devOffset.
     */
    void write(long devOffset, ByteBuffer src) throws ReadOnlyException, IOException, IllegalArgumentException;

    void flush() throws IOException;

    int getSectorSize() throws IOException;

    void close() throws IOException;

    boolean isClosed();

    boolean isReadOnly();
}
