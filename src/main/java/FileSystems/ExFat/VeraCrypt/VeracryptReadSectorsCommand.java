/*
 * Builds an extensible read command for a VeracryptDisk whose extension turns each byte-addressed
 * read into a DoReadSectors call, so the data arrives decrypted.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommandExtensible;
import ATADevices.Commands.ReadSectorsCommandExtension;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VeracryptReadSectorsCommand extends ReadSectorsCommandExtensible
{
    private static class VeracryptExtension implements ReadSectorsCommandExtension
    {
        private final VeracryptDisk __Disk;
        
        public VeracryptExtension(VeracryptDisk disk)
        {
            __Disk = disk;
        }
        
        /**
         * Byte offset and size are divided by the 512-byte sector size: offset 1024 and size 4096
         * read LBA 2 for 8 sectors. A nonzero code becomes an IOException.
         */
        public void read(long offset, ByteBuffer dest, int size) throws IOException
        {
            int code = __Disk.DoReadSectors(dest, -1, true, true, offset / __Disk.SectorSize(), size / __Disk.SectorSize(), 20000);
            if (code != 0)
                throw new IOException("VeracryptDisk.DoReadSectors answered " + code);
        }
        
    }
    
    public VeracryptReadSectorsCommand(ATADisk device)
    {
        // The cast requires the device to be a VeracryptDisk, otherwise a ClassCastException is
        // thrown.
        super(device, new VeracryptExtension((VeracryptDisk)device));
    }
}
