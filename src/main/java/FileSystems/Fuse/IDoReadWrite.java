package FileSystems.Fuse;

import java.nio.ByteBuffer;

/**
 * Answers one read or write of the FUSE file: the bytes moved, or a negative errno.
 */
public interface IDoReadWrite {

    int DoReadWrite(long offset, ByteBuffer buffer);
}
