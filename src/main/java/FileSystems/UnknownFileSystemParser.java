package FileSystems;

import ATADevices.ATADisk;

/**
 * For a file system this code does not read.
 */
public class UnknownFileSystemParser implements IFileSystemParser {

    public static final String NAME = "Unknown file system";

    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) {
        return new FileSystem(partition, NAME);
    }
}
