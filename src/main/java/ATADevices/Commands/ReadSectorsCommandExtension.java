package ATADevices.Commands;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads size bytes at a byte offset into dest at its position.
 */
public interface ReadSectorsCommandExtension {

    void read(long offset, ByteBuffer dest, int size) throws IOException;
}
