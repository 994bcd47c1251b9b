/*
 * Builds an extensible write command for a VeracryptDisk that takes its data from a byte array, a
 * CopyBuffer or a ByteBuffer. Its extension sends each byte-addressed write to DoWriteSectors,
 * which encrypts before the underlying write.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADisk;
import ATADevices.Commands.WriteSectorsCommandExtensible;
import ATADevices.Commands.WriteSectorsCommandExtension;

import Common.Buffers.CopyBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VeracryptWriteSectorsCommand extends WriteSectorsCommandExtensible
{
    private static class VeracryptExtension implements WriteSectorsCommandExtension
    {
        private final VeracryptDisk __Disk;
        
        public VeracryptExtension(VeracryptDisk disk)
        {
            __Disk = disk;
        }

        /**
         * Offsets and sizes convert to sectors by integer division; offset 2048 and size 1024
         * write LBA 4 for 2 sectors. deviceId -1 and LBA48 true are passed through, and any
         * nonzero code is raised as an IOException.
         */
        public void Write(long offset, ByteBuffer src, int size) throws IOException
        {
            int code = __Disk.DoWriteSectors(src, -1, true, offset / __Disk.SectorSize(), size / __Disk.SectorSize());
            if (code != 0)
                throw new IOException("VeracryptDisk.DoWriteSectors answered " + code);
        }
    }
    
    /**
     * Each constructor uses a 10000 timeout and casts the device to VeracryptDisk.
     */
    public VeracryptWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount)
    {
        super(device, byteData, LBA, LBCount, 10000, new VeracryptExtension((VeracryptDisk)device));
    }
    
    public VeracryptWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount)
    {
        super(device, copyBuffer, LBA, LBCount, 10000, new VeracryptExtension((VeracryptDisk)device));
    }
    
    public VeracryptWriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount)
    {
        super(device, byteBuffer, LBA, LBCount, 10000, new VeracryptExtension((VeracryptDisk)device));
    }
}
