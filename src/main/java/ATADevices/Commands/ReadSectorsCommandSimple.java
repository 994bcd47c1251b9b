package ATADevices.Commands;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Reads through the disk's DoReadSectors and records the outcome as the disk's last read result.
 */
public class ReadSectorsCommandSimple extends ReadSectorsCommand {

    public ReadSectorsCommandSimple(ATADisk disk) {
        super(disk);
    }

    @Override
    public void run() {
        CopyBuffer copyBuffer = AllocateResultBuffer();
        if (copyBuffer == null) {
            return;
        }

        DiskResultWithData res;
        // The product is computed in long so that a large LBCount cannot overflow before it is
        // checked against capacity. For example, 8192 sectors of 512 bytes is 4,194,304 bytes,
        // which exceeds a one-unit buffer of 2,097,152 bytes and yields Error.
        long size = (long) __LBCount * __Disk.SectorSize();
        ByteBuffer buffer = copyBuffer.Buffer();
        if (__LBCount <= 0 || size > buffer.capacity()) {
            res = DiskResultWithData.Create(DiskResult.Error, 0);
        } else {
            buffer.clear().limit((int) size);
            // The slice starts at 0 with limit size, so the device sees only the requested bytes.
            // The -1 is passed as the device id.
            int code = __Disk.DoReadSectors(buffer.slice(), -1, __Disk.LBA48Supported(), __Mode == IOMode.DMA, __LBA, __LBCount, __Timeout);
            res = DiskResultWithData.FromDeviceCode(code, __LBCount);
        }
        // Only an Ok result reports the bytes as moved; a timeout or error reports size 0.
        copyBuffer.Setup(res, res.DiskResult() == DiskResult.Ok ? (int) size : 0);
        __Disk.SetLastReadResult(res.DiskResult());
    }
}
