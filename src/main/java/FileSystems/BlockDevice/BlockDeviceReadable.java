/*
 * Adapts ATADiskBlockDevice to IReadable, turning a stored failed read result into an exception.
 */
package FileSystems.BlockDevice;

import Common.Enums.DiskResult;
import Common.IReadable;
import Common.ReadableATAResultException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BlockDeviceReadable implements IReadable {

    private final ATADiskBlockDevice __BlockDevice;

    public BlockDeviceReadable(ATADiskBlockDevice blockDevice) {
        __BlockDevice = blockDevice;
    }

    /**
     * Returns how far the read advanced the buffer's position; any result other than Ok is thrown
     * along with the full stored result.
     */
    public int Read(ByteBuffer buffer, long offset) throws IOException {

        int prevPosition = buffer.position();

        __BlockDevice.read(offset, buffer);

        if(__BlockDevice.LastReadResult().DiskResult() != DiskResult.Ok) {
            throw new ReadableATAResultException(__BlockDevice.LastReadResult());
        }

        return buffer.position() - prevPosition;
    }

    /**
     * A size that cannot be read is reported as 0.
     */
    public long Size() {
        try {
            return __BlockDevice.getSize();
        } catch (IOException e) {
            return 0;
        }
    }
}
