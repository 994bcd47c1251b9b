package FileSystems.ExFat;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;

import de.waldheinz.fs.exfat.ExFatFileSystem;

import java.io.IOException;

public class ExFatParser implements IFileSystemParser {

    /**
     * Opens the file system whose boot sector lies at the partition's start; null when that sector
     * is not an exFAT boot sector.
     */
    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException {
        try {
            ExFatFileSystem fileSystem = ExFatFileSystem.read(new ATADiskBlockDevice(disk),
                    partition.RelativeStartingSector() * disk.SectorSize());
            return fileSystem == null ? null : new ExFat(partition, fileSystem);
        } catch (IOException e) {
            throw new ATADeviceException("Cannot read exFAT on " + partition + ": " + e.getMessage());
        }
    }
}
