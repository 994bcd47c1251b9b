package ATADevices.Commands;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes size bytes from src's position at a byte offset.
 */
public interface WriteSectorsCommandExtension {

    void Write(long offset, ByteBuffer src, int size) throws IOException;
}
