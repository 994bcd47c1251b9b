/*
 * A byte source read at a byte offset, with a known size.
 */
package Common;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IReadable {

    int Read(ByteBuffer buffer, long offset) throws IOException;

    long Size();
}
